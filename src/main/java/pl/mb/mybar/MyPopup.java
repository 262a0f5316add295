/*
 * Drop-down popup that lists MBButton entries as rows with an icon and a label; MBActivity uses it
 * for the buttons that are moved off its bar. The inner adapter reads the outer cTlo, cFont and
 * dens fields, so setColor only stores the colours and refreshes the adapter to restyle the rows.
 * Picking a row calls OnMBClick on the owning activity with that button's id, then closes the
 * popup. The ListView has id 1, and setColor and setLista use that id to find it again.
 */
package pl.mb.mybar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

public class MyPopup extends PopupWindow {
	int cTlo=Color.WHITE;
	int cFont=0;
	float dens=0;
	List<MBButton> lista;
	MyPopupList adapter; 

	public class MyPopupList extends ArrayAdapter<MBButton> {
		public static final String tag="TXT";

		public MyPopupList(Context context, int textViewResourceId, List<MBButton> objects) {
			super(context, textViewResourceId, objects);
		}
		
		//Przelicza dp na piksele na podstawie aktualnej gęstości
		public int dp2px(int dp) {
			return (int)(dp*dens);
		}


		/**
		 * Builds the row background. Normally it is plain col. When pressed, it keeps the same hue
		 * with saturation shifted by 0.2: down if above 0.5 (0.8 becomes 0.6), otherwise up (0.3
		 * becomes 0.5).
		 */
		private Drawable getBtn(int col) {
			// create the selector drawable
			StateListDrawable sld = new StateListDrawable();
			float [] c=new float[3];
			Color.colorToHSV(col, c);
			if(c[1]>0.5f) c[1]=c[1]-0.2f;
			else c[1]=c[1]+0.2f;
			int nc=Color.HSVToColor(c);
			final Drawable d = new ColorDrawable(nc);
			sld.addState(state_pressed, d);
			sld.addState(StateSet.WILD_CARD, new ColorDrawable(col));
			return sld;		
		}
		
		 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=null;
			// A recycled row already holds the ImageView with id 1 and the TextView with id 2, so
			// only new rows are built here. The styling below runs for both.
			if(convertView!=null) v=convertView;
			else {
				LinearLayout ll=new LinearLayout(getContext());
        ll.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);

        ImageView i=new ImageView(getContext());
        i.setId(1);
        i.setPadding(0, 0, 0, 0);
        ll.addView(i);

				TextView t=new TextView(getContext());
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        t.setId(2);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
        lp.setMargins(10, 5, 10, 5);
        ll.addView(t,lp);
				v=ll;
			}
			LinearLayout ll=(LinearLayout)v;
      // Color.WHITE equals -1, so with a white background this skips the pressed-state selector.
      if(cTlo!=-1) ll.setBackgroundDrawable(getBtn(cTlo));
			TextView t=v.findViewById(2);
			t.setText(getItem(position).tekst);
			t.setTextColor(cFont);
			ImageView i=v.findViewById(1);
			i.setImageResource(getItem(position).image);
			i.setScaleType(ScaleType.FIT_CENTER);
			i.setPadding(8, 8, 8, 8);
			// The icon is 48 dp square; with density 2 that is 96 px.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp2px(48), dp2px(48));
			lp.setMargins(2, 2, 2, 2);
			i.setLayoutParams(lp);
			return v;
		}


	}
	
	public MyPopup(View view,Context cntx,List<MBButton> lista) {
		super(cntx);
		dens=cntx.getApplicationContext().getResources().getDisplayMetrics().density;
		this.lista=lista;
		LinearLayout l=new LinearLayout(cntx);
		l.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        final ListView lv=new ListView(cntx);
        lv.setId(1);
        
        // Resource id 0 is passed because getView builds every row itself.
        adapter=new MyPopupList(cntx,0,lista);
    	lv.setAdapter(adapter);
        lv.setOnItemClickListener(new OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
  					((MBActivity)cntx).OnMBClick(MyPopup.this.lista.get(position).id);
  					dismiss();
          }
			});
        l.addView(lv,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        l.setBackgroundColor(Color.RED);
		setContentView(l);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(cntx.getResources().getDrawable(R.drawable.ab));
        
        // Width is fixed at 250 dp; height follows the list.
        setWidth(dp2px(250));
				setHeight(LayoutParams.WRAP_CONTENT);

	}
	
	public void setColor(int bg,int font) {
    cTlo=bg;
    cFont=font;
    // The child with id 1 is the ListView. The new colours reach the rows through the adapter
    // refresh.
    getContentView().findViewById(1).setBackgroundColor(cTlo);
    adapter.notifyDataSetChanged();
	}
	public int dp2px(int dp) {
		return (int)(dp*dens);
	}
	/**
	 * A new adapter makes the ListView show the new list. It picks up the current colours from the
	 * outer fields.
	 */
	public void setLista(Context cnt,List<MBButton> lista) {
		this.lista=lista;
    adapter=new MyPopupList(cnt,0,lista);
    final ListView lv=getContentView().findViewById(1);
    lv.setAdapter(adapter);
	}
	
	/**
	 * Pressed-state key under which getBtn stores its pressed drawable.
	 */
	static final int[] state_pressed = { android.R.attr.state_pressed, }; //Pomocnicze do tła przycisku
}
