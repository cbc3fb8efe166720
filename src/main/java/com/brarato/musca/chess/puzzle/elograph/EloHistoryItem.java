/*
 * Holds one rating together with its date in epoch milliseconds (EloHistory.initData compares it
 * with Calendar.getTimeInMillis), with equality over both fields.
 */
package com.brarato.musca.chess.puzzle.elograph;

public class EloHistoryItem
{
	public float rating;

	public long date;

	public EloHistoryItem(float rating, long date) {
		this.rating = rating;
		this.date = date;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		EloHistoryItem that = (EloHistoryItem) o;

		if (Float.compare(that.rating, rating) != 0)
		{
			return false;
		}
		if (date != that.date)
		{
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// +0.0f and -0.0f both hash to 0 here, while equals tells them apart through
		// Float.compare; that keeps hashCode consistent with equals.
		int result = (rating != +0.0f ? Float.floatToIntBits(rating) : 0);
		result = 31 * result + (int) (date ^ (date >>> 32));
		return result;
	}
}
