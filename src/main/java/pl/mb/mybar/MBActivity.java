package pl.mb.mybar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Activity that wraps the layout given to setContentView(int) in a header bar with icon, title,
 * buttons and an overflow menu. Buttons must be added before setContentView, since the bar is
 * built there from listaAll.
 */
public class MBActivity extends FragmentActivity{
	/**
	 * Passed to OnMBClick when the header icon is tapped, just before the activity finishes.
	 */
	public static final int MBBUTTONBACK=-1;			//Id przycisku Back
	/**
	 * View id of the accept button on the context bar. OnMBClick receives this id when that bar is
	 * closed.
	 */
	public static final int MBBUTTONAKC=201;			//Id przycisku zakończenia kontextu

	/**
	 * In dp. One button slot in the bar is 48dp, which is 96px at density 2.
	 */
	static final int wBtn=48;														//Szerokość przycisku
	static int sHeader=Color.parseColor("#0090ff");			//Kolor tła
	static int sTitle=Color.WHITE;											//Kolor tekstu
	static int sIcon=0;																	//Ikona

	/**
	 * Zero means not read yet. dp2px fills it once and it is shared by every instance.
	 */
	static float dens=0;																//Gęstość ekranu
	final static int[] state_pressed = { android.R.attr.state_pressed, }; //Pomocnicze do tła przycisku
	final static int[] state_selected = { android.R.attr.state_selected, };
	static Drawable tlo=null;
	
	ArrayList<MBButton> lista=new ArrayList<MBButton>();			//Lista głównych przycisków
	ArrayList<MBButton> lista2=new ArrayList<MBButton>();			//Lista przycisków w Akcji
	ArrayList<MBButton> listaAll=new ArrayList<MBButton>();		//Lista wszystkich przycisków
	ArrayList<MBButton> listaCab=new ArrayList<MBButton>();		//Lista przycisków kontextu
	ImageButton bAction;																//Przycisk Akcji
	MyPopup popup=null;																	//Pop-up dla listy z przycisków akcji
	
	int cHeader=Color.parseColor("#0090ff");										//Kolor tła nagłówka
	int cTitle=Color.WHITE;																			//Kolor nagłówka
	int cIcon=0;																								//Id ikony
	int tWidth=-1;																							//Szerokość ekranu
	boolean action=false;																				//Czy pokazywać przycisk Akcji
	boolean change=true;																				//Czy zmieniać rozmieszczenie wyświetlanych przycisków
	boolean visibleCab=false;
	
	//Zmienia ustawienie Header - kolor tła, kolor tekstu i id ikony. Po wywołaniu tej funkcji należy wykonać restart aktywności.
	public static void setAperance(int cFont,int cHeader,int icon) {
		sHeader=cHeader;
		if(cFont!=-1) sTitle=cFont;
		sIcon=icon;
	}
	//Zmienia kolor tła - od razu
	public void setHeaderBackground(int color) {
		// The header (1) and the context bar (200) share one colour. The strip under the header
		// (102) is regenerated because getBMP derives it from cHeader.
		cHeader=color;
		LinearLayout l=findViewById(1);
		if(l!=null) l.setBackgroundColor(color);
		
		l=findViewById(200); //Też dla kontextu
		if(l!=null) l.setBackgroundColor(color);
		
		if(popup!=null) popup.setColor(cHeader, cTitle);
		
		ImageView iv=findViewById(102);
		if(iv!=null) iv.setImageBitmap(getBMP());

	}
	
	//Zmienia kolor tytułu
	@Override
	public void setTitleColor(int color) {
		cTitle=color;
		TextView t=findViewById(2);
		if(t!=null) t.setTextColor(color);
		if(popup!=null) popup.setColor(cHeader, cTitle);
	}
	
	//Zmienia ikonę
	public void setIcon(int i) {
		cIcon=i;
		// View 100 exists only after setContentView. Calling this earlier throws a
		// NullPointerException.
		ImageView iv=findViewById(100);
		iv.setImageResource(i);
		iv.setPadding(2, 2, 2, 2);
		iv.setScaleType(ScaleType.FIT_CENTER);
		LinearLayout.LayoutParams l=new LinearLayout.LayoutParams(dp2px(40), dp2px(40));
		l.setMargins(0, 0, 4, 0);
		iv.setLayoutParams(l);
	}

	//Dodaje nowy przycisk. Jednocześnie określa, czy jak nie ma miejsca to ma wyświtlić go w Akcji.
	public void addMBButton(int id,int image,String txt,int pro) {
		MBButton b=new MBButton();
		b.id=id;
		b.image=image;
		b.tekst=txt;
		b.visible=true;
		b.pro=pro;
		listaAll.add(b);
	}

	//Dodaje nowy przycisk dla kontextu.
	public void addMBButtonContext(int id,int image,String txt) {
		MBButton b=new MBButton();
		b.id=id;
		b.image=image;
		b.tekst=txt;
		b.visible=true;
		listaCab.add(b);
	}

	//Porządkuje przyciski w pasku
	private void updateButtonList() {
		//Wczytuje wielkość ekranu
		tWidth=getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		//Odejmuje miejsca zajęte przez Action i Back
		tWidth=tWidth-dp2px(wBtn);
		
		//Odejmuje miejscą zajęte przez tytuł
		TextView t=new TextView(this);
		t.setText(getTitle());
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
		t.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Example at density 2 on a 720px screen: 720-96=624. A title measured at 205 gives w=200,
		// leaving 424.
		int w=t.getMeasuredWidth()-5;
		tWidth=tWidth-w;
		
		lista.clear();
		lista2.clear();
		action=false;

		//Ustala listy główną i akcji
		//Dodałem Back, więc nie pokazuje się Akcja jeśli lista==null
		for(MBButton b:listaAll) {
			if(b.visible==false) continue;
			int pro=b.pro;
			if(pro==1) {
				// Each bar button costs 48dp+4px. With 424 left and 100px per button, the results
				// are 324, 224, 124, 24, then -76, so the fifth one overflows.
				tWidth=tWidth-(dp2px(wBtn))-4;
				if(tWidth<0) {
					pro=2;
					//Jeżeli nie było jeszcze Akcji to dodaje ją w liście głównej
					if(action==false) {
						action=true;
						if(lista.isEmpty()==false) {
							//Dodaję b do listy2
							MBButton bb=lista.get(lista.size()-1);
							lista.remove(bb);
							//Dodaję zwykły do listy2
							lista2.add(0,bb);
						}
					}
				}
			} else {

				// The first overflow-only button reserves the action slot once. If that leaves no
				// room, the last bar button moves to the overflow list too.
				if(action==false) {
					tWidth=tWidth-(dp2px(wBtn))-4;
					//To może już tylko Akcja - dodaję ją w liście głównej
					action=true;
					if(tWidth<0 && lista.isEmpty()==false) {
						//Dodaję b do listy2
						MBButton bb=lista.get(lista.size()-1);
						lista.remove(bb);
						//Dodaję zwykły do listy2
						lista2.add(0,bb);
					}
				}
			}
			if(pro==1) lista.add(b);
			else lista2.add(b);
		}

	}
	/**
	 * Override to handle taps. Receives the button id, MBBUTTONBACK or MBBUTTONAKC. Tag 0 never
	 * reaches here because it opens the popup.
	 */
	public void OnMBClick(int id) {}												//Obsługa klikięcia - nadpisać

	//Przelicza dp na piksele na podstawie aktualnej gęstości
	public int dp2px(int dp) {
		if(dens==0) dens=getApplicationContext().getResources().getDisplayMetrics().density;
		// Truncates: 48dp at density 1.5 gives 72px, and 10dp at 1.33 gives 13px.
		return (int)(dp*dens);
	}

	//Kopiuje ustawienia statyczne (kolory, ikona) do aktywnosci
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// An icon of 0 falls back to the application icon and stays stored statically.
		if(sIcon==0) sIcon=getApplicationInfo().icon;
		cHeader=sHeader;
		cTitle=sTitle;
		cIcon=sIcon;
		// Fields are set before super.onCreate, so they are ready when a subclass calls
		// setContentView.
		super.onCreate(savedInstanceState);
	}
	
	//Zwraca główny widok, zawierający w sobie contentView
	private View getMBView(View v) {

		//Layout
		LinearLayout l=new LinearLayout(this);
		l.setBackgroundColor(Color.WHITE);
		l.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		l.setLayoutParams(lp1);
		
		//Layout
		FrameLayout fl=new FrameLayout(this);
		// The header's 3px top padding brings the total back to 50dp.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp2px(50)-3);
		fl.setLayoutParams(llp);
		
		//Header
		LinearLayout l2=new LinearLayout(this);
		l2.setId(1);
		l2.setBackgroundColor(cHeader);
		l2.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		l2.setPadding(0, 3, 0, 0);
		
		//Ikona
		ImageView iv=new ImageView(this);
		iv.setImageResource(cIcon);
		iv.setPadding(2, 4, 2, 4);
		iv.setScaleType(ScaleType.FIT_CENTER);
		iv.setId(100);
		iv.setClickable(true);
		iv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				OnMBClick(MBActivity.MBBUTTONBACK);
				MBActivity.this.finish();
			}
		});
		l2.addView(iv,new LinearLayout.LayoutParams(dp2px(48), LayoutParams.MATCH_PARENT));
		
		//Tytuł
		TextView t=new TextView(this);
		t.setText(getTitle());
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
		t.setGravity(Gravity.CENTER);
		t.setTextColor(cTitle);
		l2.addView(t,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		//layout z przyciskami
		LinearLayout l3=new LinearLayout(this);
		l3.setId(101);
		l3.setWeightSum(1);
		l3.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		updateButtonList();
		updateButtonLayout(l3);
		l2.addView(l3,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		fl.addView(l2);
		
		//Poziomy Layout kontextu
		LinearLayout cab=new LinearLayout(this);
		cab.setBackgroundColor(cHeader);
		cab.setId(200);
		//Akcja zamknięcia
		if(!visibleCab) cab.setVisibility(View.GONE);
		updateButtonContextLayout(cab);
		fl.addView(cab);
		
		l.addView(fl);

		ImageView ip=new ImageView(this);
		ip.setId(102);
		ip.setImageBitmap(getBMP());
		ip.setScaleType(ScaleType.FIT_XY);

		
		FrameLayout f=new FrameLayout(this);
		f.addView(v);
		LinearLayout l9=new LinearLayout(this);
		// The 5px strip lies over the top edge of the content in a FrameLayout, so it takes no
		// height from the layout.
		l9.addView(ip,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 5));
		f.addView(l9);
		l.addView(f,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		return l;
	}

	//Tworzy tło dla przycisków - w zależności od stanu
	private Drawable getBtn() {
		// create the selector drawable
		StateListDrawable sld = new StateListDrawable();
		// Pressed buttons get a translucent white overlay (alpha 50). All other states have no
		// background.
		final Drawable d = new ColorDrawable(Color.argb(50, 255, 255, 255));
		sld.addState(state_pressed, d);
		sld.addState(StateSet.WILD_CARD, null);
		return sld;		
	}
	
	//Tworzy przyciski w layoucie
	private void updateButtonLayout(LinearLayout l3) {
		// Null means the bar already on screen (101), which exists only after setContentView.
		if(l3==null) l3=findViewById(101);
		l3.removeAllViews();

		for(MBButton mb:lista) {
			ImageButton b=new ImageButton(this);
			b.setBackgroundDrawable(getBtn());
			b.setImageResource(mb.image);
			b.setScaleType(ScaleType.FIT_CENTER);
			b.setPadding(8, 8, 8, 8);
			b.setTag(Integer.valueOf(mb.id));
			b.setOnClickListener(onClick);
			LinearLayout.LayoutParams lp;
			lp = new LinearLayout.LayoutParams(dp2px(wBtn), dp2px(wBtn));
			l3.addView(b,lp);
		}

		if(lista2.isEmpty()==false) {
			ImageButton b=new ImageButton(this);
			b.setImageResource(R.drawable.action);
			b.setScaleType(ScaleType.FIT_CENTER);
			b.setBackgroundDrawable(getBtn());
			b.setPadding(8, 8, 8, 8);
			// Tag 0 marks the action button. Button ids of 0 would be taken for it by onClick.
			b.setTag(Integer.valueOf(0));
			b.setOnClickListener(onClick);
			bAction=b;
			LinearLayout.LayoutParams lp;
			lp = new LinearLayout.LayoutParams(dp2px(wBtn), dp2px(wBtn));
			lp.setMargins(0, 0, 4, 0);
			l3.addView(b,lp);

			// The popup is created once. Later rebuilds only swap its list.
			if(popup==null) popup=new MyPopup(bAction,this, lista2);
			else popup.setLista(this,lista2);
			popup.setColor(cHeader, cTitle);
		}
	}

	//Tworzy przyciski w layoucie
	private void updateButtonContextLayout(LinearLayout l3) {
		if(l3==null) l3=findViewById(101);
		l3.removeAllViews();

		ImageButton b=new ImageButton(this);
		b.setBackgroundDrawable(getBtn());
		b.setImageResource(R.drawable.cm_accept);
		b.setScaleType(ScaleType.FIT_CENTER);
		b.setPadding(8, 8, 8, 8);
		// Identified by view id, not tag, so its tag stays null.
		b.setId(MBBUTTONAKC);
		b.setOnClickListener(onClick);
		LinearLayout.LayoutParams lp;
		lp = new LinearLayout.LayoutParams(dp2px(wBtn), dp2px(wBtn));
		l3.addView(b,lp);

		for(MBButton mb:listaCab) {
			if(mb.visible==false) continue;
			b=new ImageButton(this);
			b.setBackgroundDrawable(getBtn());
			b.setImageResource(mb.image);
			b.setScaleType(ScaleType.FIT_CENTER);
			b.setPadding(8, 8, 8, 8);
			b.setTag(Integer.valueOf(mb.id));
			b.setOnClickListener(onClick);
			lp = new LinearLayout.LayoutParams(dp2px(wBtn), dp2px(wBtn));
			l3.addView(b,lp);
		}

	}
	//Czy Context jest widoczny
	public boolean mbContextIsVisible() {
		return visibleCab;
	}
	//widoczność kontextu
	public void setMBContextVisible(boolean visible) {
		visibleCab=visible;
		// View 200 exists only after setContentView.
		LinearLayout l=findViewById(200);
		if(visible) l.setVisibility(View.VISIBLE);
		else l.setVisibility(View.GONE);
	}

	//Metoda do wywołania po nałożeniu zmian w przyciskach
	public void updateMBButtons() {
		// Rebuilds only when change is set. It starts true, and after that only setMBButtonVisible
		// sets it, when a visibility really changes. Adding buttons alone does not trigger a
		// rebuild.
		if(change) {
			change=false;
			updateButtonList();
			updateButtonLayout(null);
		}
	}
	
	//Zwraca zwznaczenie pod tytułem
	public Bitmap getBMP() {
		// A 1x5 strip stretched under the header: two darker shades of the header colour, then
		// desaturated rows fading in alpha from 55 to 25 (255-200 down to 255-230).
		Bitmap bmp=Bitmap.createBitmap(1, 5, Config.ARGB_8888);
		float [] hsv=new float[3];
		Color.colorToHSV(cHeader, hsv);
		hsv[2]=(float) (hsv[2]-0.03);
        int c1=Color.HSVToColor(hsv);
		hsv[2]=(float) (hsv[2]-0.3);
		hsv[1]=(float) (hsv[1]-0.3);
        int c2=Color.HSVToColor(hsv);
        hsv[1]=0;
        int c3=Color.HSVToColor(hsv);
        int alfa=Color.alpha(c3);
        int r=Color.red(c3);
        int g=Color.green(c3);
        int b=Color.blue(c3);
		c3=Color.argb(alfa-200, r, g, b);
		
		Canvas c=new Canvas(bmp);
		Paint p=new Paint();
		p.setColor(c1);
		c.drawLine(0, 0, 1, 0, p);
		p.setColor(c2);
		c.drawLine(0, 1, 1, 1, p);
		p.setColor(c3);
		c.drawLine(0, 2, 1, 2, p);
		p.setAntiAlias(true);
		
		p.setColor(Color.argb(alfa-210, r, g, b));
		c.drawLine(0, 3, 1, 3, p);
		p.setColor(Color.argb(alfa-220, r, g, b));
		c.drawLine(0, 4, 1, 4, p);
		p.setColor(Color.argb(alfa-230, r, g, b));
		c.drawLine(0, 5, 1, 5, p);
		
		return bmp;
	}
	
	//Obsługa kliknięcia przycisków (! tag - jak id=0 to Action).
	OnClickListener onClick=new OnClickListener() {
		public void onClick(View v) {
			Integer i=(Integer)v.getTag();
			//Sprawdzam, czy to Akcja kontextu
			if(v.getId()==MBBUTTONAKC) {
				visibleCab=false;
				LinearLayout l=findViewById(200);
				l.setVisibility(View.GONE);
				OnMBClick(MBActivity.MBBUTTONAKC);
			} else {
				// Tag 0 exists only when the overflow list is non-empty, and the popup is created
				// in that same case.
				if(i==0) popup.showAsDropDown(bAction,-5,-5);
				else OnMBClick(i);
			}
		}
	};
	
	@Override
	public void setContentView(int layoutResID) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the root element's layout_ attributes are not applied.
		View v=inflater.inflate(layoutResID, null);
		getWindow().setContentView(getMBView(v));
	}
	
	//Pobiera Button. Jednocześnie dla InAction id przycisku=0
	public ImageButton getMBButton(int id) {
		LinearLayout l=findViewById(101);
		// Matches with Integer.equals, so id 0 returns the action button. Returns null when no
		// button has that id.
		return l.findViewWithTag(id);
	}

	//Pobiera Button dla kontextu.
	public ImageButton getMBButtonContext(int id) {
		LinearLayout l=findViewById(200);
		return l.findViewWithTag(id);
	}
	
	//Określa widoczność danego przycisku
	public void setMBButtonVisible(int id,boolean visible) {
		// Changes only the first button with this id. Call updateMBButtons to see the result.
		for(MBButton b:listaAll) {
			if(b.id==id) {
				if(b.visible!=visible) change=true;
				b.visible=visible;
				break;
			}
		}
	}

	
	
}
