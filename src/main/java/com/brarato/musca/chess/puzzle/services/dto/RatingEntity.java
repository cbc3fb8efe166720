/*
 * Glicko-2 rating snapshot of rating, deviation and volatility with a long date, stored as a fixed
 * 20-byte record. toByteArray and fromByteArray must keep the same field order and widths, and
 * getRecordLength gives storage code the size to expect.
 */
package com.brarato.musca.chess.puzzle.services.dto;

import com.brarato.musca.chess.puzzle.services.internalstorage.ByteArrayAware;
import com.brarato.musca.chess.puzzle.services.internalstorage.SerializationUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class RatingEntity implements ByteArrayAware {
    public float glicko2Rating;
    public float glicko2RatingDeviation;
    public float glicko2Volatility;
    public long date;

    /**
     * Empty instance for fromByteArray to fill.
     */
    public RatingEntity() {
    }

    public RatingEntity(float glicko2Rating, float glicko2RatingDeviation, float glicko2Volatility, long date) {
        this.glicko2Rating = glicko2Rating;
        this.glicko2RatingDeviation = glicko2RatingDeviation;
        this.glicko2Volatility = glicko2Volatility;
        this.date = date;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RatingEntity that = (RatingEntity) o;

        if (Float.compare(that.glicko2Rating, glicko2Rating) != 0) return false;
        if (Float.compare(that.glicko2RatingDeviation, glicko2RatingDeviation) != 0)
            return false;
        if (Float.compare(that.glicko2Volatility, glicko2Volatility) != 0) return false;
        return date == that.date;
    }

    @Override
    public int hashCode() {
        int result = glicko2Rating != +0.0f ? Float.floatToIntBits(glicko2Rating) : 0;
        result = 31 * result + (glicko2RatingDeviation != +0.0f ? Float.floatToIntBits(glicko2RatingDeviation) : 0);
        result = 31 * result + (glicko2Volatility != +0.0f ? Float.floatToIntBits(glicko2Volatility) : 0);
        // Folds the long's high and low halves together: date 0x100000002 gives 2 ^ 1 = 3.
        result = 31 * result + (int) (date ^ (date >>> 32));
        return result;
    }

    public static int getRecordLength() {
        // Three 4-byte floats plus one 8-byte long, 20 bytes in all.
        return 4 + 4 + 4 + 8;
    }

    @Override
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream baos = null;
        try {
            // The buffer is sized to the record, so it needs no growth; the fields come out in
            // order at offsets 0, 4, 8 and 12.
            baos = new ByteArrayOutputStream(getRecordLength());
            baos.write(SerializationUtils.floatToByteArray(this.glicko2Rating));
            baos.write(SerializationUtils.floatToByteArray(this.glicko2RatingDeviation));
            baos.write(SerializationUtils.floatToByteArray(this.glicko2Volatility));
            baos.write(SerializationUtils.longToByteArray(this.date));
            return baos.toByteArray();
        } finally {
            if (baos != null) {
                try {
                    // Closing a ByteArrayOutputStream has no effect, so this only handles the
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
        // An array of any length other than 20 is ignored and this object keeps its previous
        // values; the return value is the same object either way.
        if (bytes.length == getRecordLength()) {
            // One 4-byte buffer is reused for all three floats, and each copy overwrites all four
            // bytes before conversion.
            byte[] floatContent = new byte[4];
            System.arraycopy(bytes, 0, floatContent, 0, 4);
            this.glicko2Rating = SerializationUtils.byteArrayToFloat(floatContent);
            System.arraycopy(bytes, 4, floatContent, 0, 4);
            this.glicko2RatingDeviation = SerializationUtils.byteArrayToFloat(floatContent);
            System.arraycopy(bytes, 8, floatContent, 0, 4);
            this.glicko2Volatility = SerializationUtils.byteArrayToFloat(floatContent);
            byte[] longContent = new byte[8];
            // The date occupies the last 8 bytes, offsets 12 to 19.
            System.arraycopy(bytes, 12, longContent, 0, 8);
            this.date = SerializationUtils.byteArrayToLong(longContent);
        }
        return this;
    }
}
