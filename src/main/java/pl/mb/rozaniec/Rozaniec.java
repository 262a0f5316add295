/*
 * Draws a bead chain on a custom View, in this order: a background image chosen by the current
 * mystery name, lines joining the bead centres, then one drawable per bead picked by how far
 * progress has reached. refresh must run after layout: it rescales the shared bead coordinates
 * from a 320x460 base to the view size, sets the bead size and reports two anchor positions to the
 * listener. setKoral moves the progress, redraws and may vibrate. Static fields hold state that
 * all instances share: the current mystery, which of the four mysteries are still pending, the
 * page and lazily created per-page day counters.
 */
package pl.mb.rozaniec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Rozaniec extends View {

	/**
	 * Static, and loaded by a constructor only while null, so every view reuses the same images;
	 * td holds the background image last found by loadTlo.
	 */
	static Drawable k, k1, kk1, kbyl, td;
	/**
	 * mno is width/320 and scales setBounds; mnoK is the bead side length in pixels, width/20;
	 * refresh sets both.
	 */
	float mno = 1, mnoK = 1;
	Context cnt;
	public static HashMap<Integer, RozaniecNowena> nowenna = new HashMap<Integer, RozaniecNowena>();

	public static int page = Rozaniec.P_NOWENNA;
	public static int typ = 5;
	/**
	 * Maps display position to page constant; getPage returns the position, so P_NOWENNA (1) gives
	 * 2.
	 */
	public static int strony[] = { Rozaniec.P_KORONKA, Rozaniec.P_ROZANIEC, Rozaniec.P_NOWENNA, Rozaniec.P_WEZLY };
	public static int btn[] = {R.drawable.btn1r,R.drawable.btn1s,R.drawable.btn1b,R.drawable.btn1c,R.drawable.btn1k,R.drawable.btn4};

	public static boolean full = true;
	/**
	 * Marks which of the four mysteries are still pending; setFull copies full_all into it,
	 * getNextTajemnica clears entries and getPrevTajemnica sets them again.
	 */
	public static boolean full_ktore[] = new boolean[4];
	public static boolean full_all[] = { true, true, true, true };
	
	public OnUpdateRozanie onUpdateRozanie;
	
	/**
	 * Name of the last mystery handled by loadTlo, so the resource lookup repeats only when the
	 * name changes.
	 */
	static String ltaj = "";

	/**
	 * Indexed by mystery number and also used as drawable resource names by loadTlo.
	 */
	public static String TAJEMNICE[] = { "tr","ts","tb","tc" };
	public static int kolory[] = { Color.rgb(169,232,114), Color.rgb(252, 255, 120), Color.rgb(255, 177, 177),
			Color.rgb(166, 220, 255) };

	public static int kolorybar[] = { Color.rgb(139,195,74), Color.rgb(251,192,45), Color.rgb(244,67,54),
			Color.rgb(33,150,243) };
	
	/**
	 * Sixty bead positions: index 0 marks the large image, 1–4 lead in and 5–59 form a loop that
	 * onDraw closes back to 5; refresh overwrites these Point objects in place, so all views see
	 * the same scaled values.
	 */
	static final Point korale[] = {
			new Point(292, 380), new Point(256, 409),
			new Point(220, 409), new Point(202, 409),
			new Point(184, 409), new Point(157, 391),
			new Point(121, 382), new Point(103, 382),
			new Point(85, 382), new Point(67, 382),
			new Point(49, 382), new Point(31, 382),
			new Point(13, 364), new Point(13, 346),
			new Point(13, 328), new Point(13, 310),
			new Point(13, 274), new Point(13, 238),
			new Point(13, 220), new Point(13, 202),
			new Point(13, 184), new Point(13, 166),
			new Point(13, 148), new Point(13, 130),
			new Point(13, 112), new Point(13, 94),
			new Point(13, 76), new Point(13, 40),
			new Point(40, 13), new Point(67, 13),
			new Point(94, 13), new Point(121, 13),
			new Point(148, 13), new Point(175, 13),
			new Point(202, 13), new Point(229, 13),
			new Point(256, 13), new Point(283, 13),
			new Point(301, 40), new Point(301, 76),
			new Point(301, 94), new Point(301, 112),
			new Point(301, 130), new Point(301, 148),
			new Point(301, 166), new Point(301, 184),
			new Point(301, 202), new Point(301, 220),
			new Point(301, 238), new Point(301, 274),
			new Point(301, 310), new Point(301, 328),
			new Point(301, 346), new Point(301, 364),
			new Point(283, 364), new Point(265, 373),
			new Point(247, 382), new Point(229, 382),
			new Point(211, 382), new Point(193, 382)
			};
	// base positions for a 320x460 view, used to rescale korale
	static final Point koraleb[] = {
			new Point(292, 380), new Point(256, 409),
			new Point(220, 409), new Point(202, 409),
			new Point(184, 409), new Point(157, 391),
			new Point(121, 382), new Point(103, 382),
			new Point(85, 382), new Point(67, 382),
			new Point(49, 382), new Point(31, 382),
			new Point(13, 364), new Point(13, 346),
			new Point(13, 328), new Point(13, 310),
			new Point(13, 274), new Point(13, 238),
			new Point(13, 220), new Point(13, 202),
			new Point(13, 184), new Point(13, 166),
			new Point(13, 148), new Point(13, 130),
			new Point(13, 112), new Point(13, 94),
			new Point(13, 76), new Point(13, 40),
			new Point(40, 13), new Point(67, 13),
			new Point(94, 13), new Point(121, 13),
			new Point(148, 13), new Point(175, 13),
			new Point(202, 13), new Point(229, 13),
			new Point(256, 13), new Point(283, 13),
			new Point(301, 40), new Point(301, 76),
			new Point(301, 94), new Point(301, 112),
			new Point(301, 130), new Point(301, 148),
			new Point(301, 166), new Point(301, 184),
			new Point(301, 202), new Point(301, 220),
			new Point(301, 238), new Point(301, 274),
			new Point(301, 310), new Point(301, 328),
			new Point(301, 346), new Point(301, 364),
			new Point(283, 364), new Point(265, 373),
			new Point(247, 382), new Point(229, 382),
			new Point(211, 382), new Point(193, 382)
			};
	/**
	 * koral2 is the raw progress index and beads below it are drawn as done; koral takes the value
	 * only when it is in range, so the highlight ring shows only while the two are equal; tnr is
	 * the last group number passed to setKoral.
	 */
	public static int koral = 0;
	public static int koral2 = 0;
	public static int tnr = 0;
	
	public static Drawable czesc = null;
	/**
	 * Current mystery name; onDraw draws nothing while it is null, and getCurrentTajemnica calls
	 * equals on it, so it must be set first.
	 */
	public static String tajemnica;

	static TextPaint textP = new TextPaint();
	
	public static boolean czy_opisy = true;
	public static String opis = null;
	
	public static boolean use_pause = true;
	public static int pause_ms = 500;
	
	public static boolean view_reference  = true;
	public static boolean view_obrona     = true;
	public static boolean view_added      = true;
	public static boolean view_prayer     = true;
	public static boolean view_maryja     = true;
	public static boolean view_image      = true;
	public static boolean view_hail       = true;
	public static boolean view_fatima     = true;
	public static boolean view_loretto    = true;
	public static boolean vibrate 		  = true;
	public static boolean cont 			  = true;
	public static boolean speak 		  = false;
	
	public static boolean tts_end 		  = true;
	
	public static boolean jingel 		  = true;
	
	public static boolean light = true;
	/**
	 * Note that R.drawable.kk1 goes to k1, kk2 to kk1 and kk3 to kbyl; the point list p starts
	 * empty here.
	 */
	public Rozaniec(Context context, AttributeSet attrs) {
		super(context, attrs);
		cnt = context;

		if (k == null)
			k = context.getResources().getDrawable(R.drawable.k);
		if (k1 == null)
			k1 = context.getResources().getDrawable(R.drawable.kk1);
		if (kk1 == null)
			kk1 = context.getResources().getDrawable(R.drawable.kk2);
		if (kbyl == null)
			kbyl = context.getResources().getDrawable(R.drawable.kk3);

		p = new ArrayList<Point>();

		textP.setAntiAlias(true);

	}

	public static final int P_ROZANIEC = 0;
	public static final int P_NOWENNA = 1;
	public static final int P_KORONKA = 2;
	public static final int P_WEZLY = 3;

	public void setOnUpdateRozanec(OnUpdateRozanie onUpdateRozanie) {
		this.onUpdateRozanie = onUpdateRozanie;
	}

	/**
	 * When the name has no drawable, getIdentifier returns 0 and td keeps the previous image, but
	 * ltaj is still updated, so that name is not looked up again.
	 */
	void loadTlo(){
		if ( ! tajemnica.equals(ltaj) ){
			ltaj = tajemnica;
			int resId = cnt.getResources().getIdentifier(tajemnica, "drawable", cnt.getPackageName() );
			if  ( resId != 0  )
				td = cnt.getResources().getDrawable(resId);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);

		if (tajemnica == null)
			return;
		
		int w = getWidth();
		int h = getHeight();
		
		loadTlo();
		if ( td != null ){
			setBounds(td, 0, 0, w, h);
			td.draw(canvas);
		}
		int margin_top = 7;
		
		// Shifts everything below up by 7 pixels.
		canvas.translate(0, -margin_top );
		
		Paint paint1 = new Paint();
		paint1.setColor(Color.rgb(150,0,0));
		
		// Ring on the current bead: a black disc of radius 0.8*mnoK, then a white one 1 pixel
		// smaller, leaving a 1-pixel outline; with width 400, mnoK is 20 and the radii are 16 and
		// 15.
		if ( koral > 0){
			if ( koral == koral2 ){
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				
				paint.setColor(Color.BLACK);
				Point kk = korale[koral];
				canvas.drawCircle(kk.x - 5 + mnoK/2, kk.y + mnoK/2, mnoK / 5 * 4, paint);
				paint.setColor(Color.WHITE);
				canvas.drawCircle(kk.x - 5 + mnoK/2, kk.y + mnoK/2, mnoK / 5 * 4 - 1, paint);
			}
		}
		
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(2 * mno);
		paint.setAntiAlias(true);
		// Adding mnoK/2 and subtracting 5 puts each line end at the bead centre, since bead bounds
		// start at x-5.
		for ( int a = 0 ; a < korale.length - 1 ; a ++ ){
			Point p1 = korale[a];
			Point p2 = korale[a + 1];
			canvas.drawLine(p1.x + mnoK/2 - 5, p1.y + mnoK/2, p2.x + mnoK/2 - 5, p2.y + mnoK/2, paint);
		}
		// Closes the loop from the last bead back to index 5.
		Point p1 = korale[korale.length - 1];
		Point p2 = korale[5];
		canvas.drawLine(p1.x + mnoK/2 - 5, p1.y + mnoK/2 , p2.x + mnoK/2 - 5, p2.y + mnoK/2, paint);

		int xx  = 0 ;
		for (Point kk : korale) {

			if ( xx == 0 ){
				// Only the y of point 0 is used: the image sits against the right edge, 50*mno
				// wide and 80*mno tall.
				k.setBounds(getWidth() - (int) (50*mno), kk.y-5, getWidth(), kk.y - 5 + (int) (mno*80));
				k.draw(canvas);
			} else {
				// Beads before the progress index use kbyl; of the rest, indices 5, 16, 27, 38 and
				// 49 (every 11th from 5) use kk1 and the others use k1.
				if ( xx < koral2 ){
					setBoundsK(kbyl, kk.x - 5, kk.y, kk.x + 10, kk.y + 14 );
					kbyl.draw(canvas);
				}else{
					if ( (xx == 5 || xx == 16 || xx == 27 || xx == 38 || xx == 49) ) {
						setBoundsK(kk1,kk.x - 5, kk.y, kk.x + 10, kk.y + 14);
						kk1.draw(canvas);
					} else {
						setBoundsK(k1,kk.x - 5, kk.y, kk.x + 10, kk.y + 14);
						k1.draw(canvas);
					}
				}
			}
			xx++;
		}

	}

	/**
	 * The compound assignments scale and then truncate to int; with mno 1.5, x = 13 becomes 19.
	 */
	void setBounds(Drawable d,int x,int y,int w,int h){
		if ( mno != 1  ){
			x *= mno;
			y *= mno;
			w *= mno;
			h *= mno;
		}
		d.setBounds(x,y,w, h);
		
	}
	
	/**
	 * When scaled, the given right and bottom are replaced so the bead is a square of side mnoK
	 * from x,y; at mno 1 the passed 15x14 box is kept.
	 */
	void setBoundsK(Drawable d,int x,int y,int w,int h){
		if ( mno != 1  ){
			w = (int) (x + mnoK);
			h = (int) (y + mnoK);
		}
		d.setBounds(x,y,w, h);
		
	}

	/**
	 * koral2 takes every index, but an index of korale.length or more leaves koral unchanged,
	 * which hides the ring. Vibration lasts 500 ms when the group number changes and 100 ms
	 * otherwise, and is skipped while speak is on.
	 */
	public void setKoral(int koral, int tnr) {
		this.koral2 = koral;
		if (koral < korale.length){
			this.koral = koral;
			boolean v = tnr != this.tnr;
			this.tnr = tnr;
			postInvalidate();
			if ( ! Rozaniec.speak && vibrate ){
				Vibrator v1 = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
				if ( v ) {
					v1.vibrate(500);
					System.out.println("Vibrate 500");
				} else {
					v1.vibrate(100);
					System.out.println("Vibrate 100");
				}
			}
		}else
			postInvalidate();
	}

	public void rep() {
		postInvalidate();
	}

	/**
	 * A width of 0 means the view is not laid out yet, so nothing is scaled. x scales by width/320
	 * and y by height/460 separately: at 640x920, (292,380) becomes (584,760) and mnoK is 32. The
	 * listener gets x from bead 27 plus the bead size plus 10, bead 27's y, and the distance from
	 * the bottom edge to bead 53 plus 10.
	 */
	public void refresh() {
		if ( getWidth() != 0 ){
			if ( getWidth() != 320  ){
				mno = (float) getWidth() / 320;
				float m = (float) getHeight() / 460;
				for ( int a = 0 ; a < korale.length ; a ++ ){
					Point p1 = korale[a];
					Point p2 = koraleb[a];
					p1.x = (int) (p2.x * mno);
					p1.y = (int) (p2.y * m);
				}
			}
			mnoK = getWidth() / 20f;
			invalidate();
			if ( onUpdateRozanie != null ){
				Point p1 = korale[27];
				Point p2 = korale[53];
				onUpdateRozanie.onUpdateRozaniec(p1.x + (int) mnoK+10, p1.y, p1.x + (int) mnoK+10, (getHeight() - p2.y + 10));
			}
		}
		System.out.println("ROZANIEC width: " + getWidth() + "," + getHeight());
	}

	List<Point> p = null;

	Point po = null;

	/**
	 * Returns the first point in p whose 15-by-14 box strictly contains x,y, or null when none
	 * does.
	 */
	public Point getPoint(int x, int y) {
		for (Iterator<Point> iterator = p.iterator(); iterator.hasNext();) {
			Point kk = iterator.next();
			if (x > kk.x && x < (kk.x + 15) && y > kk.y && y < (kk.y + 14)) {
				return kk;

			}
		}
		return null;
	}

	public void print() {
		System.out.println();
		for (Iterator<Point> iterator = p.iterator(); iterator.hasNext();) {
			Point kk = iterator.next();
			System.out.print("new Point(" + kk.x + "," + kk.y + "),");
		}

	}

	/**
	 * Accepts 0–3; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public static void setTajemnica(int tajemnica) {
		Rozaniec.tajemnica = TAJEMNICE[tajemnica];
	}
	
	/**
	 * First mystery still pending, falling back to the first name when none is.
	 */
	public static String getlastTajemnica(){
		for (int a = 0 ; a < full_ktore.length  ; a ++ ){
			if ( full_ktore[a] )
				return TAJEMNICE[a];
		}
		return TAJEMNICE[0];
	}
	
	public static int getCurrentTajemnica(){
		for (int a = 0 ; a < TAJEMNICE.length  ; a ++ ){
			if ( tajemnica.equals( TAJEMNICE[a] ) )
				return a;
		}
		return -1;
	}

	public static void setFull(){
		for (int a = 0 ; a < 4 ; a ++ )
			full_ktore[a] = full_all[a];
	}
	
	/**
	 * Marks the current mystery done, then returns the first still pending in index order, or null
	 * when all are done; the current name must be in TAJEMNICE, or the index -1 throws.
	 */
	public static String getNextTajemnica(){
		int a = getCurrentTajemnica();
		full_ktore[ a ] = false;

		for (int a1 = 0 ; a1 < TAJEMNICE.length  ; a1 ++ ){
			if ( full_ktore[a1] )
				return TAJEMNICE[a1];
		}
		return null;
	}
	
	/**
	 * Marks the previous mystery pending again and returns it; null when the current one is the
	 * first.
	 */
	public static String getPrevTajemnica(){
		int a = getCurrentTajemnica();
		if ( a == 0 )
			return null;
		else{
			full_ktore[ a - 1 ] = true;
			return TAJEMNICE[ a - 1 ];
		}
	}
	
	/**
	 * Falls back to 1 when page is not in strony.
	 */
	public static int getPage(){
		for (int a = 0 ; a < strony.length  ; a ++ ){
			if ( page == strony[a] )
				return a;
		}
		return 1;
	}
	
	/**
	 * Returns 0 when no counter exists yet for the page; unlike getRozaniecNowena, it creates
	 * none.
	 */
	public static int getDzien(){
		RozaniecNowena rn = nowenna.get(page);		
		return rn == null ? 0 : rn.dzien;
	}
	
	public static RozaniecNowena getRozaniecNowena(){
		return Rozaniec.getRozaniecNowena(page);
	}
	
	/**
	 * Creates one counter per page on first request and caches it in nowenna.
	 */
	public static RozaniecNowena getRozaniecNowena(int page){
		RozaniecNowena rn = nowenna.get(page);
		if ( rn == null ){
			rn = new RozaniecNowena(page);
			rn.page = page;
			nowenna.put(page,rn);
		}
		return rn;
	}
	
}
