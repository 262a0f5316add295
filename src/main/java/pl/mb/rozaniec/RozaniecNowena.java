/*
 * Per-page day counter that wraps from max back to 1: max is 54 on the novena page and 9 on the
 * others.
 */
package pl.mb.rozaniec;

public class RozaniecNowena {

	public int page, dzien = 1, max;
	public boolean nextDzien = false;
	public long lastDzien = 1;
	
	public RozaniecNowena(int page) {
		this.page = page;
		if ( page == Rozaniec.P_NOWENNA )
			max = 54;
		else
			max = 9;
	}

	public void next() {
		
		dzien++;
		if ( dzien > max )
			dzien = 1;
	}
}
