/*
 * One row of rating history: the player's new Glicko-2 rating, deviation and volatility, the
 * rating before and the change, the puzzle id with the puzzle's own rating and deviation, and a
 * date. It serialises to a fixed 40-byte record whose field order is shared by toByteArray and
 * fromByteArray, and getRecordLength gives storage code the size to read per row.
 */
package com.brarato.musca.chess.puzzle.services.dto;

import com.brarato.musca.chess.puzzle.services.internalstorage.ByteArrayAware;
import com.brarato.musca.chess.puzzle.services.internalstorage.SerializationUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class RatingLine implements ByteArrayAware {
    public float glicko2Rating;
    public float glicko2RatingDeviation;
    public float glicko2Volatility;
    /**
     * Rating before this result; ratingChange is stored as its own field and is not recomputed
     * from the two ratings here.
     */
    public float oldGlicko2Rating;
    public float ratingChange;
    /**
     * The only int field; it is written with integerToByteArray at offset 20, between the floats.
     */
    public int puzzleId;
    public float puzzleRating;
    public float puzzleRatingDeviation;
    public long date;

    /**
     * Empty row for fromByteArray to fill.
     */
    public RatingLine() {
    }

    public RatingLine(float glicko2Rating, float glicko2RatingDeviation, float glicko2Volatility, float oldGlicko2Rating, float ratingChange, int puzzleId, float puzzleRating, float puzzleRatingDeviation, long date) {
        this.glicko2Rating = glicko2Rating;
        this.glicko2RatingDeviation = glicko2RatingDeviation;
        this.glicko2Volatility = glicko2Volatility;
        this.oldGlicko2Rating = oldGlicko2Rating;
        this.ratingChange = ratingChange;
        this.puzzleId = puzzleId;
        this.puzzleRating = puzzleRating;
        this.puzzleRatingDeviation = puzzleRatingDeviation;
        this.date = date;
    }

    /**
     * All nine fields are compared; the floats use Float.compare, so NaN equals NaN and 0.0f
     * differs from -0.0f.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RatingLine that = (RatingLine) o;

        if (Float.compare(that.glicko2Rating, glicko2Rating) != 0) return false;
        if (Float.compare(that.glicko2RatingDeviation, glicko2RatingDeviation) != 0) return false;
        if (Float.compare(that.glicko2Volatility, glicko2Volatility) != 0) return false;
        if (Float.compare(that.oldGlicko2Rating, oldGlicko2Rating) != 0) return false;
        if (Float.compare(that.ratingChange, ratingChange) != 0) return false;
        if (puzzleId != that.puzzleId) return false;
        if (Float.compare(that.puzzleRating, puzzleRating) != 0) return false;
        if (Float.compare(that.puzzleRatingDeviation, puzzleRatingDeviation) != 0) return false;
        return date == that.date;
    }

    @Override
    public int hashCode() {
        // Each float equal to zero adds 0 and every other float adds its bit pattern; the date
        // folds its two 32-bit halves, so 0x100000002 contributes 2 ^ 1 = 3.
        int result = glicko2Rating != +0.0f ? Float.floatToIntBits(glicko2Rating) : 0;
        result = 31 * result + (glicko2RatingDeviation != +0.0f ? Float.floatToIntBits(glicko2RatingDeviation) : 0);
        result = 31 * result + (glicko2Volatility != +0.0f ? Float.floatToIntBits(glicko2Volatility) : 0);
        result = 31 * result + (oldGlicko2Rating != +0.0f ? Float.floatToIntBits(oldGlicko2Rating) : 0);
        result = 31 * result + (ratingChange != +0.0f ? Float.floatToIntBits(ratingChange) : 0);
        result = 31 * result + puzzleId;
        result = 31 * result + (puzzleRating != +0.0f ? Float.floatToIntBits(puzzleRating) : 0);
        result = 31 * result + (puzzleRatingDeviation != +0.0f ? Float.floatToIntBits(puzzleRatingDeviation) : 0);
        result = 31 * result + (int) (date ^ (date >>> 32));
        return result;
    }

    public static int getRecordLength() {
        // Seven 4-byte floats, one 4-byte int and one 8-byte long: 4 * 8 + 8 = 40 bytes.
        return 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 8;
    }

    @Override
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream baos = null;
        try {
            // Writes follow declaration order: offsets 0, 4, 8, 12 and 16 for the five rating
            // floats, 20 for puzzleId, 24 and 28 for the puzzle's rating and deviation, and 32 for
            // the date. Reordering them without matching fromByteArray would scramble stored rows.
            baos = new ByteArrayOutputStream(getRecordLength());
            baos.write(SerializationUtils.floatToByteArray(this.glicko2Rating));
            baos.write(SerializationUtils.floatToByteArray(this.glicko2RatingDeviation));
            baos.write(SerializationUtils.floatToByteArray(this.glicko2Volatility));
            baos.write(SerializationUtils.floatToByteArray(this.oldGlicko2Rating));
            baos.write(SerializationUtils.floatToByteArray(this.ratingChange));
            baos.write(SerializationUtils.integerToByteArray(this.puzzleId));
            baos.write(SerializationUtils.floatToByteArray(this.puzzleRating));
            baos.write(SerializationUtils.floatToByteArray(this.puzzleRatingDeviation));
            baos.write(SerializationUtils.longToByteArray(this.date));
            return baos.toByteArray();
        } finally {
            if (baos != null) {
                try {
                    // Closing a ByteArrayOutputStream has no effect, so the catch only handles the
                    // declared IOException.
                    baos.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

    @Override
    public ByteArrayAware fromByteArray(byte[] bytes) {
        // Any array that is not exactly 40 bytes leaves every field as it was, and the same object
        // is returned either way.
        if (bytes.length == getRecordLength()) {
            byte[] floatContent = new byte[4];
            System.arraycopy(bytes, 0, floatContent, 0, 4);
            this.glicko2Rating = SerializationUtils.byteArrayToFloat(floatContent);
            System.arraycopy(bytes, 4, floatContent, 0, 4);
            this.glicko2RatingDeviation = SerializationUtils.byteArrayToFloat(floatContent);
            System.arraycopy(bytes, 8, floatContent, 0, 4);
            this.glicko2Volatility = SerializationUtils.byteArrayToFloat(floatContent);
            System.arraycopy(bytes, 12, floatContent, 0, 4);
            this.oldGlicko2Rating = SerializationUtils.byteArrayToFloat(floatContent);
            System.arraycopy(bytes, 16, floatContent, 0, 4);
            this.ratingChange = SerializationUtils.byteArrayToFloat(floatContent);
            // puzzleId uses an integer conversion rather than the float one, so it gets its own
            // buffer.
            byte[] intContent = new byte[4];
            System.arraycopy(bytes, 20, intContent, 0, 4);
            this.puzzleId = SerializationUtils.byteArrayToInteger(intContent);

            // floatContent is reused after the int; each copy overwrites all four bytes, so
            // nothing from earlier fields remains.
            System.arraycopy(bytes, 24, floatContent, 0, 4);
            this.puzzleRating = SerializationUtils.byteArrayToFloat(floatContent);
            System.arraycopy(bytes, 28, floatContent, 0, 4);
            this.puzzleRatingDeviation = SerializationUtils.byteArrayToFloat(floatContent);

            byte[] longContent = new byte[8];
            // The date fills the last 8 bytes, offsets 32 to 39.
            System.arraycopy(bytes, 32, longContent, 0, 8);
            this.date = SerializationUtils.byteArrayToLong(longContent);
        }
        return this;
    }
}
