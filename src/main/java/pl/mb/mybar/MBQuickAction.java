/*
 * Shows a row of image buttons in a popup under an anchor view and reports which one was tapped.
 * Callers add buttons, can set the colour, gap and listener, then call show. show rebuilds the row
 * from the list on every call, so changes made after it take effect on the next show. A tap closes
 * the popup and passes that button's id to the listener, if one is set.
 */
package pl.mb.mybar;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;

public class MBQuickAction extends PopupWindow implements OnClickListener {
	OnMBQuickActionListener listener;
	float dens=0;
	int bgColor;
	int gap=0;
	ArrayList<MBButton> lista=new ArrayList<MBButton>();
	
	public MBQuickAction(Context cnt) {
		super(cnt);
        setOutsideTouchable(true);
        setTouchable(true);
        setFocusable(true);
        //Dodaje tło
        setBackgroundDrawable(cnt.getResources().getDrawable(R.drawable.ab));

        // Density is read once here, and dp2px uses it for every later conversion.
        dens=cnt.getApplicationContext().getResources().getDisplayMetrics().density;
	}
	
	public void setOnMBQuickActionListener(OnMBQuickActionListener l) {
		listener=l;
	}

	/**
	 * Only the id and image are set here; the label keeps its default and pro is not read by this
	 * class.
	 */
	public void add(int id,int image) {
		MBButton b=new MBButton();
		b.id=id;
		b.image=image;
		lista.add(b);
	}
	public void setMBQuickActionColor(int c) {
		bgColor=c;
	}
	public void setMBQuickActionGap(int g) {
		gap=g;
	}
	
	//Przelicza dp na piksele na podstawie aktualnej gęstości
	public int dp2px(int dp) {
		return (int)(dp*dens);
	}

	public View getContent(Context cnt) {
		LinearLayout ll=new LinearLayout(cnt);
		ll.setBackgroundColor(bgColor);
		ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((MarginLayoutParams) lp).setMargins(dp2px(10), dp2px(10), dp2px(10), dp2px(10));
		ll.setLayoutParams(lp);
		for(MBButton b:lista) {
			LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp2px(32), dp2px(32));
			// The right margin grows with gap: with gap 5 and density 2 it is (5+10)*2 = 30 px.
			p.setMargins(dp2px(10), dp2px(10), dp2px(gap+10), dp2px(10));
			ImageButton ib=new ImageButton(cnt);
			ib.setImageResource(b.image);
			ib.setBackgroundDrawable(null);
			// The id stored as the tag is what onClick hands to the listener.
			ib.setTag(b.id);
			ib.setPadding(0, 0, 0, 0);
	        ib.setScaleType(ScaleType.FIT_CENTER);
	        ll.addView(ib,p);
			ib.setOnClickListener(this);
		}
		return ll;
	}
	@Override
	public void onClick(View v) {
		dismiss();
		int tag=(Integer)v.getTag();
		if(listener!=null) listener.onMBQuickAction(tag);
	}
	
	
	public void show(View v) {
		if(v==null) return;
		
        final View c=getContent(v.getContext());
        setContentView(c);
        setWidth(LayoutParams.WRAP_CONTENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        c.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centres the popup under the anchor. For an anchor 200 px wide and content 120 px wide,
        // the x offset is 100-60 = 40, and the popup sits 10 px lower.
        showAsDropDown(v,v.getWidth()/2-c.getMeasuredWidth()/2,10);
	}

}
