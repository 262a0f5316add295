/*
 * Shows a rosary one bead at a time: the Rozaniec view draws the beads, and the TextView below it
 * shows HTML prayer text for the current bead index nr. setKoral is the single step that moves nr
 * forward by one and redraws both the text and the view. Taps, the volume keys and the prev/next
 * menu items drive it by hand, while in speech mode the bound TTSService and its callbacks drive
 * it. nr, nrLast and tajemnica are static and are shared with the static fields of Rozaniec.
 * init() or cont() must set them before the activity starts, and saveKoral() writes them to the
 * "MAIN" preferences for cont() to restore. Because setKoral increments first, every caller that
 * wants to show or say a given bead again lowers nr by one beforehand.
 */
package pl.mb.rozaniec;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;

import java.util.Calendar;

import pl.mb.rozaniec.roz.Rozwazania;

/**
 * Acts as the listener for taps on the bead view, speech callbacks, pinch zoom on the text, layout
 * passes and audio focus, so all of these land in the same nr/setKoral flow.
 */
public class RozaniecViewActivity extends AppCompatActivity
		implements View.OnClickListener, TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, View.OnTouchListener, OnUpdateRozanie, ViewTreeObserver.OnGlobalLayoutListener,TTSService.TTSListener, OnZoomListener, AudioManager.OnAudioFocusChangeListener {

	private Rozaniec rozaniec = null;
	/**
	 * Bead index runs from -1 (nothing shown yet) to 60. Values 0-4 are the opening beads, and
	 * each decade takes 11 indexes starting at 5, 16, 27, 38 and 49. At 60 the closing prayers are
	 * shown.
	 */
	private static int nr;
	private static String tajemnica;
	/**
	 * Bead that onStart copies back into nr. A value of -1 makes the next start begin from the
	 * top.
	 */
	private static int nrLast = -1;
	private PowerManager.WakeLock wl = null;
	private ScrollView sw = null;
	/**
	 * While true, onUtteranceCompleted does not advance, so a paused speech does not move on to
	 * the next bead.
	 */
	private boolean pause = false;
	/**
	 * Set by onRestart so that onStart does not call setKoral, which would skip a bead when the
	 * activity comes back from the stopped state.
	 */
	private boolean restart= false;
	/**
	 * One-based index. It goes to Rozwazania.getByLp as rozwazanie-1 and to
	 * TTSService.setTajemnica.
	 */
	public static int rozwazanie = 1;
	/**
	 * Set when audio focus is lost. On the next focus gain or onResume, the current bead is spoken
	 * again.
	 */
	public static boolean telefon=false;
	TTSService ttsService=null;
	boolean bound=false;

	/**
	 * Cached prayer strings, built on first use by getZdrowas/getOjcze and emptied by clearTmp in
	 * every onStart.
	 */
	String zdrowas=null;
	String zdrowas1=null;
	String zdrowas2=null;
	String ojcze=null;
	/**
	 * Three-state cache for isZdrowas(): -1 means not yet computed, 0 means false, 1 means true.
	 */
	int isZdrowas=-1;
	Dialog dlg=null;
	MyZoom zoom=new MyZoom();
	/**
	 * Text size in pixels at the start of a pinch. onZoom adds the running change to it.
	 */
	float zoomfont=-1;

	static final int state_pressed[] ={ android.R.attr.state_pressed } ;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Helper.setUserLang(this);
		// nr is -1 only after init() or back(), so a fresh start picks the mystery set from the
		// settings. A cont() start keeps the restored tajemnica.
		if (nr == -1) {
			setTajemnice();
		}
		super.onCreate(savedInstanceState);

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.rozaniec);

		Toolbar toolbar = findViewById(R.id.tbar);
		toolbar.setNavigationIcon(R.drawable.ic_back_arr);
		toolbar.getNavigationIcon().setTint(Color.WHITE);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.app_name);

		rozaniec=findViewById(R.id.rozaniec1);
		rozaniec.setOnUpdateRozanec(this);
		rozaniec.getViewTreeObserver().addOnGlobalLayoutListener(this);
		rozaniec.setOnTouchListener(this);

		sw=findViewById(R.id.scrollView1);
		sw.setVerticalScrollBarEnabled(false);
		zoom.setOnZoomListener(this);

		TextView txt=findViewById(R.id.textView2);
		txt.setOnTouchListener(zoom);

		// Applies the stored font size with no change.
		text(0);

		if(savedInstanceState!=null) {
			// Without speech, one less than the saved bead, because onStart's setKoral increments.
			nrLast=nr=savedInstanceState.getInt("KORAL", -1)-(Rozaniec.speak ? 0 : 1);
		} else {
			Intent intent=getIntent();
			if (intent!=null) {
				Bundle info=intent.getExtras();
				if (info!=null) {
					// One less than the requested bead, because onStart's setKoral increments it.
					// A missing extra gives -2.
					nrLast=nr=info.getInt("KORAL",-1)-1;
					for (int i=0; i<Rozaniec.full_ktore.length; i++) {
						Rozaniec.full_ktore[i]=info.getBoolean("FULL_KTORE"+i, true);
					}
					// In full mode the set to show is taken from Rozaniec rather than from the
					// static field.
					if (Rozaniec.full) {
						Rozaniec.tajemnica=tajemnica=Rozaniec.getlastTajemnica();
					}
				}
			}
		}
		// The action bar color is indexed by the current mystery set and refreshed whenever the
		// set changes.
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Rozaniec.kolorybar[Rozaniec.getCurrentTajemnica()]));

		// Binding starts the speech: onServiceConnected hands the set to the service and calls
		// start().
		if (Rozaniec.speak) {
			bound=bindService(new Intent(this, TTSService.class), sc, BIND_AUTO_CREATE);
		}
		if (Rozaniec.speak) {
			// The notification uses id 0 and is cancelled in onDestroy and onBackPressed.
			Intent notificationIntent = new Intent(getApplicationContext(), StartActivity.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
			// FLAG_IMMUTABLE is available from API 23 and required for PendingIntents on Android
			// 12.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				intentFlags |= PendingIntent.FLAG_IMMUTABLE;
			}
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, notificationIntent, intentFlags);

			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.pk0)
					.setContentText("")
					.setContentTitle(getString(R.string.app_name))
					.setContentIntent(pIntent)
					;

			NotificationManager notificationManager =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// Notifications need a channel from API 26 on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String id = "rosary";
				NotificationChannel mChannel = new NotificationChannel(id, "Mystery of the rosary", NotificationManager.IMPORTANCE_DEFAULT);
				mChannel.setDescription("Shows the number of the mystery of the rosary");
				notificationManager.createNotificationChannel(mChannel);
				mBuilder.setChannelId(id);
			}
			notificationManager.notify(0,
					mBuilder.build());
			AudioManager am =(AudioManager) getSystemService(AUDIO_SERVICE);
			// This activity is the focus listener, so a phone call or another player reaches
			// onAudioFocusChange.
			am.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rosary, menu);

		// Speech mode steps by itself and offers only pause/play. Manual mode offers only
		// prev/next.
		if (Rozaniec.speak) {
			menu.removeItem(R.id.prev);
			menu.removeItem(R.id.next);
		} else {
			menu.removeItem(R.id.pause);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (Rozaniec.speak) {
			MenuItem item=menu.findItem(R.id.pause);
			// The icon follows the service state. Until the service connects, the inflated icon
			// stays.
			if (ttsService != null && ttsService.isSpeaking()) {
				item.setIcon(R.drawable.pause);
			} else if (ttsService!=null){
				item.setIcon(R.drawable.play2);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Saves the position first so that cont() can resume it later.
				saveKoral();
				finish();
				return true;
			case R.id.change:
				View view = getTajemniceView();
				AlertDialog.Builder builder = new AlertDialog.Builder(StartFragment.getThemeContext(this));
				builder.setView(view);
				builder.setTitle(getString(R.string.seltaj));
				dlg = builder.create();
				dlg.show();
				return true;
			case R.id.pause:
				if (ttsService!=null) {
					if (ttsService.isSpeaking()) {
						ttsService.pause();
					} else {
						// Resuming lowers nr so that setKoral speaks the same bead again, e.g. 20
						// becomes 19 and setKoral brings it back to 20.
						if (nr!=-1) {
							nr--;
						}
						setKoral();
					}
					// Rebuilds the menu so onPrepareOptionsMenu swaps the pause/play icon.
					invalidateOptionsMenu();
				}
				return true;
			case R.id.prev:
				prev();
				return true;
			case R.id.next:
				next();
				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// In speech mode the volume keys keep their normal role.
		if (Rozaniec.speak) {
			return super.dispatchKeyEvent(event);
		} else {
			boolean handled= false;

			int action=event.getAction();
			int keyCode=event.getKeyCode();

			switch(keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:

					// Both down and up events are consumed, so a press moves one bead and never
					// changes the volume.
					if (action == KeyEvent.ACTION_DOWN) {
						next();
					}

					handled =true;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if (action == KeyEvent.ACTION_DOWN) {
						prev();
					}

					handled = true;
					break;
				default:
					handled = super.dispatchKeyEvent(event);
			}
			return handled;
		}
	}

	/**
	 * Picks the mystery set, testing page and typ in this order. P_KORONKA always uses "tc".
	 * P_NOWENNA or typ 5 turns on full mode. typ 0-3 selects that set directly. typ 4 or P_WEZLY
	 * picks by weekday, e.g. Tuesday gives setTajemnica(2) and Thursday falls to setTajemnica(1).
	 * Any other combination leaves the set unchanged.
	 */
	public void setTajemnice() {

		if (Rozaniec.page==Rozaniec.P_KORONKA) {
			Rozaniec.full=false;
			Rozaniec.tajemnica=tajemnica="tc";
		} else
			if (Rozaniec.page==Rozaniec.P_NOWENNA || Rozaniec.typ==5){
				Rozaniec.full=true;
				Rozaniec.setFull();
				tajemnica=Rozaniec.getlastTajemnica();
				Rozaniec.tajemnica=tajemnica;
			} else
				if (Rozaniec.typ<4) {
					Rozaniec.full=false;
					Rozaniec.setTajemnica(Rozaniec.typ);
					tajemnica=Rozaniec.tajemnica;
				} else
					if (Rozaniec.typ==4 ||  Rozaniec.page==Rozaniec.P_WEZLY) {
						Calendar calendar = Calendar.getInstance();
						int day = calendar.get(Calendar.DAY_OF_WEEK);
						if (day==Calendar.MONDAY || day==Calendar.SATURDAY ) Rozaniec.setTajemnica(0);
						else if (day==Calendar.TUESDAY || day==Calendar.FRIDAY ) Rozaniec.setTajemnica(2);
						else if (day==Calendar.WEDNESDAY || day==Calendar.SUNDAY ) Rozaniec.setTajemnica(3);
						else {
							Rozaniec.setTajemnica(1);
						}
						tajemnica=Rozaniec.tajemnica;
						Rozaniec.full=false;
					}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// onCreate reads this back and, without speech, subtracts one.
		outState.putInt("KORAL", nr);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Makes the next onCreate call setTajemnice and start from the opening bead.
	 */
	public static void init() {
		nr=-1;
		nrLast=-1;
	}
	public static void cont(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("MAIN", Context.MODE_PRIVATE);
		// Stored bead minus one, because the first setKoral increments it. A saved 20 shows bead
		// 20 again, and the default 0 shows bead 0.
		nrLast=nr=prefs.getInt("koral", 0)-1;
		Rozaniec.full=prefs.getBoolean("full", Rozaniec.full);
		for (int i=0; i<Rozaniec.full_ktore.length; i++) {
			Rozaniec.full_ktore[i]=prefs.getBoolean("full_ktore"+i, true);
		}
		tajemnica=prefs.getString("taj", tajemnica);
		Rozaniec.tajemnica=tajemnica;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		restart=true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Drops the cached prayer strings so that a changed use_pause setting takes effect.
		clearTmp();
		nr=nrLast;
		// The screen stays lit only when the light option is on. onStop releases the lock.
		if (wl==null && Rozaniec.light) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "pl.mb.rosary:lock");
			wl.acquire();
		}
		// In speech mode the service callbacks draw the first bead instead.
		if (!Rozaniec.speak && !restart) {
			setKoral();
		}
		restart=false;
	}

	@Override
	protected void onResume() {
		pause=false;
		if (telefon) {
			telefon=false;
			// Lowered so that setKoral repeats the interrupted bead.
			if (nr!=-1) nr--;
			setKoral();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// When focus was lost, speech stops and the pause flag blocks the completion callback.
		if (telefon) {
			pause=true;
			if (ttsService!=null) ttsService.pause();
		}
	}

	public void saveKoral () {
		// After the last bead of a set, full mode saves the start of the following set. nr 5
		// resumes at 5 after cont. Otherwise -1 is saved.
		if (nr==60) {
			if (Rozaniec.full) {
				tajemnica=Rozaniec.getNextTajemnica();
				if (tajemnica==null) {
					nr=-1;
				} else {
					nr=5;
				}
			} else {
				nr=-1;
			}
		}
		SharedPreferences prefs = getSharedPreferences("MAIN", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=prefs.edit();
		editor.putInt("koral", nr);
		editor.putBoolean("full", Rozaniec.full);
		for (int i=0; i<Rozaniec.full_ktore.length; i++) {
			editor.putBoolean("full_ktore"+i, Rozaniec.full_ktore[i]);
		}
		editor.putString("taj", tajemnica);
		// commit() writes synchronously, so the values are stored before finish() runs.
		editor.commit();
		System.out.println("SAVE CORAL");

	}

	@Override
	protected void onStop() {
		super.onStop();
		// nr 60 gives (60-5)/11 = 5, so nrLast is kept only while a decade bead is current.
		// Otherwise the next start begins from the top.
		int dziesiatka=(int)((nr-5) / 11.0);
		if (dziesiatka<5) {
			nrLast=nr;
		} else {
			nrLast=-1;
		}
		// Released here so that the screen lock does not outlive the visible activity.
		if (wl!=null) {
			wl.release();
			wl=null;
		}
	}

	/**
	 * Moves to the next bead, optionally speaks it, builds its HTML text and passes nr and the
	 * decade to the bead view. On reaching 60 in full mode it first switches to the next enabled
	 * set.
	 */
	public void setKoral() {

		if (nr+1 == 60 && Rozaniec.full) {
			String next = Rozaniec.getNextTajemnica();
			if (next != null) {
				// Set to 4 so that the increment below lands on 5, the first decade of the new
				// set. When there is no further set, the code falls through to bead 60 and the
				// closing prayers.
				nr = 4;
				tajemnica = next;
				Rozaniec.tajemnica = tajemnica;
				rozaniec.refresh();
				if (Rozaniec.speak && ttsService != null) {
					ttsService.setTajemnica(tajemnica, rozwazanie);
				}

				getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Rozaniec.kolorybar[Rozaniec.getCurrentTajemnica()]));
			}
		} else if (nr+1>60) {
			
			// Past the last bead nr is not raised, so further taps stay on the closing text. For a
			// novena the day is also marked done.
			RozaniecNowena nowena = Rozaniec.getRozaniecNowena();

			if (nowena!=null) {
				nextDay();
			}
			if (Rozaniec.speak && Rozaniec.tts_end) {
				finish();
			}
			return;
		}
		nr++;
		// This page has no beads 1-4: index 1 jumps straight to 5.
		if (Rozaniec.page==Rozaniec.P_KORONKA && nr>0 && nr<5) {
			nr=5;
		}
		if (Rozaniec.speak && ttsService!=null) {
			ttsService.speek(nr);
		}
		int dziesiatka;
		// Decade index 0-5, e.g. nr 27 gives (22)/11 = 2, the third decade. Bead 60 gives 5.
		if (nr>=5) {
			dziesiatka=(int)((nr-5) / 11.0);
		} else {
			dziesiatka=0;
		}

		System.out.println("Koral " + nr + ", page " + Rozaniec.page);

		// Base name for the image resource. setKoral appends the decade number to it.
		String img="swiatla";
		if (tajemnica.equals("tr")) {
			img="radosna";
		} else if (tajemnica.equals("tb")) {
			img="bolesna";
		} else if (tajemnica.equals("tc")) {
			img="chwalebna";
		}

		Rozaniec.opis="";

		if (nr==0) {
			//zaczynamy
			Rozaniec.opis="";
			if (Rozaniec.view_prayer) {
				if (Rozaniec.page==Rozaniec.P_KORONKA)  {
					Rozaniec.opis+=getString(R.string.znak)+"<br/>"+"<br/>";
					Rozaniec.opis+=getOjcze() + "<br/>"+"<br/>";
					Rozaniec.opis+=getZdrowas(0) + "<br/>"+"<br/>";
					Rozaniec.opis+=getString(R.string.w);
				} else {
					Rozaniec.opis+=getString(R.string.znak)+"<br/>"+"<br/>";
					Rozaniec.opis+=(Rozaniec.page==Rozaniec.P_NOWENNA ? "<b>"+getString(R.string.n_beign)+"</b>"+"<br/>"+"<br/>" : "") +
							(Rozaniec.page==Rozaniec.P_WEZLY ? "<b>"+getString(R.string.wezly1)+"</b>"+"<br/>"+"<br/>" : "");

					Rozaniec.opis+=getString(R.string.w);
				}
			}
		} else if (nr==1) {
			//Ojcze nasz
			if (Rozaniec.view_prayer) {
				Rozaniec.opis+= getOjcze();
			}
		} else if (nr>1 && nr<5) {
			//Zdrowas Maryjo
			if (Rozaniec.view_prayer) {
				Rozaniec.opis+= getZdrowas(0);
			}
		} else if ((int)((nr-5) / 11.0)<5){
			//dziesiątka
			if (((nr-5) -dziesiatka*11)==0) {
				//opis
				if (Rozaniec.page==Rozaniec.P_KORONKA) {
					Rozaniec.opis=getString(R.string.k_o);
				} else {
					// Resource names come from the set code, e.g. "tb" for the title and "tb3" for
					// the third decade.
					int id=getResources().getIdentifier(tajemnica, "string", getPackageName());
					int rid=getResources().getIdentifier(tajemnica+(dziesiatka+1), "string", getPackageName());
					String t="";
					if (Rozaniec.view_prayer) t+=getString(R.string.ch)+"<br/>"+"<br/>";

					// Closing prayers of the previous decade. In full mode they also come before
					// the first decade of every set except "tr", which carries them over from the
					// previous set.
					if (dziesiatka>0 || (Rozaniec.full && !tajemnica.equals("tr"))) {
						if (Rozaniec.view_fatima) t+=getString(R.string.end)+"<br/>"+"<br/>";
						if (Rozaniec.view_maryja) t+=getString(R.string.om)+"<br/>"+"<br/>";
					}


					if (Rozaniec.page==Rozaniec.P_NOWENNA && dziesiatka==0 && !tajemnica.equals("tr")) {
						if (Rozaniec.getDzien()<28) {
							t+=getString(R.string.n_end_1)+"<br/>"+"<br/>";
						} else {
							t+=getString(R.string.n_end_2)+"<br/>"+"<br/>";
						}
					}
					if (Rozaniec.page==Rozaniec.P_WEZLY && dziesiatka==3) {
						//Wezly
						int txt=getResources().getIdentifier("wezlyroz"+Rozaniec.getDzien(), "string", getPackageName());
						if (txt>0) {
							t+=getString(txt)+"<br/>"+"<br/>";
						}
					}

					t+="<b>"+(dziesiatka+1)+" "+
							getString(id)+"</b><br/>";

					t+="<b>"+
							getString(rid)+"</b><br/>"+"<br/>";

					// The img source, e.g. "bolesna3", is resolved by imageGetter.
					if (Rozaniec.view_image) t+="<img src=\""+img+(dziesiatka+1)+"\"/><br/>"+"<br/>";
					// Text for this set and one-based decade, taken from the chosen rozwazanie.
					if (Rozaniec.view_reference) t+=Rozwazania.getInstance().getByLp(rozwazanie-1).get(tajemnica, dziesiatka+1)+"<br/>"+"<br/>";

					if (Rozaniec.view_prayer) t+=getOjcze();

					Rozaniec.opis=t;
				}
			} else {
				//zdrowas
				if (Rozaniec.view_prayer) {
					// Prints the bead's number within the decade, e.g. nr 20 gives 20-5-11 = 4.
					Rozaniec.opis+= ((nr-5) -dziesiatka*11) + "<br/>";
					if (Rozaniec.page==Rozaniec.P_KORONKA) {
						Rozaniec.opis+= getString(R.string.k_d);
					} else {
						if (Rozaniec.view_added && isZdrowas()) {
							// Zero-based bead index in the name, e.g. nr 20 with "tb" looks up
							// "atb2_3_1". When it exists, it is placed between the parts of the
							// prayer before and after its '@'.
							int add=getResources().getIdentifier("a" + tajemnica + (dziesiatka+1) + "_"+(nr - 6 -dziesiatka*11) + "_1", "string", getPackageName());
							if (add!=0) {
								Rozaniec.opis+= getZdrowas(1) +", <br/>"+"<br/>";
								Rozaniec.opis+=getString(add)+".<br/>"+"<br/>";
								Rozaniec.opis+= getZdrowas(2);
							} else {
								Rozaniec.opis+= getZdrowas(0);
							}
						} else {
							Rozaniec.opis+= getZdrowas(0);
						}
					}
				}
			}
		} else {
			// Reached only at nr 60, because setKoral returns earlier for anything higher.
			if ((nr-5) -dziesiatka*11==0) {
				// ostatnie
				if (Rozaniec.page==Rozaniec.P_KORONKA) {
					Rozaniec.opis=getString(R.string.k_s);
					// The right side reads opis before assigning, so the text appears three times
					// separated by blank lines.
					Rozaniec.opis+="<br/>"+"<br/>"+Rozaniec.opis+"<br/>"+"<br/>"+Rozaniec.opis;
				} else {
					if (Rozaniec.view_prayer) Rozaniec.opis+=getString(R.string.ch);
					if (Rozaniec.view_fatima) Rozaniec.opis+="<br/>"+"<br/>"+getString(R.string.end);
					if (Rozaniec.view_maryja) Rozaniec.opis+="<br/>"+"<br/>"+getString(R.string.om);
					if (Rozaniec.page==Rozaniec.P_NOWENNA) {
						if (Rozaniec.getDzien()<28) {
							Rozaniec.opis+="<br/>"+"<br/>"+getString(R.string.n_end_1);
						} else {
							Rozaniec.opis+="<br/>"+"<br/>"+getString(R.string.n_end_2);
						}
					}
					if (Rozaniec.view_hail) Rozaniec.opis+="<br/>"+"<br/>"+getString(R.string.h);
					if (Rozaniec.view_loretto)Rozaniec.opis+="<br/>"+"<br/>"+getString(R.string.ll);
					if (Rozaniec.view_obrona) Rozaniec.opis+="<br/>"+"<br/>"+getString(R.string.po);
						if (Rozaniec.page==Rozaniec.P_NOWENNA) {
							Rozaniec.opis+="<br/>"+"<br/>"+getString(R.string.n_end)+"<br/>";
							Rozaniec.opis+=getString(R.string.n_end)+"<br/>";
							Rozaniec.opis+=getString(R.string.n_end)+"<br/>";
						} else
							if (Rozaniec.page==Rozaniec.P_WEZLY) {
								Rozaniec.opis+="<br/>"+"<br/>"+getString(R.string.wezly)+"<br/>";
							}
				}
			}
		}

		TextView v=findViewById(R.id.textView2);
		// Html.fromHtml calls imageGetter for each img tag in the text.
		v.setText(Html.fromHtml(Rozaniec.opis, imageGetter,null));

		// The view uses these values to highlight the current bead.
		rozaniec.setKoral(nr, dziesiatka);

	}

	/**
	 * The last image that imageGetter handed to the prayer text.
	 */
	BitmapDrawable bdraw;

	/**
	 * Maps an img source name to a drawable resource of the same name. An unknown name or any
	 * failure, such as a non-bitmap drawable, returns null. The width is stretched to the scroll
	 * view unless the image is wider, and the height stays intrinsic.
	 */
	private Html.ImageGetter imageGetter = new Html.ImageGetter() {

		public Drawable getDrawable(String source) {
			Drawable d;
			ScrollView sw=findViewById(R.id.scrollView1);

			int id=getResources().getIdentifier(source, "drawable", getPackageName());

			if (id==0) {
				d=null;
			} else {
				try {
					bdraw = (BitmapDrawable) getResources().getDrawable(id);
					int width=sw.getWidth();
					if (width<bdraw.getIntrinsicWidth()) {
						width=bdraw.getIntrinsicWidth();
					}
					bdraw.setBounds(0, 0, width,bdraw.getIntrinsicHeight());
					bdraw.setGravity(Gravity.TOP);
				} catch (Exception e) {
					bdraw = null;
				}
				d = bdraw;
			}
			return d;
		}
	};

	@Override
	public void onUtteranceCompleted(String uttId) {
		// Called on the speech thread, so the step is posted to the UI thread.
		if (!pause) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setKoral();
				}
			});
		}
	}

	@Override
	public void onInit(int status) {

		if (status==TextToSpeech.SUCCESS) {
			// Restarts from the saved bead, lowered by one so that it is spoken again.
			nr=nrLast;
			if (nr!=-1) nr--;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setKoral();
				}
			});
		} else {
			Toast.makeText(this, getString(R.string.not_tts),Toast.LENGTH_LONG).show();
		}
	}

	public void prev() {
		//prev
		if (!Rozaniec.speak) {
			// Stepping back from the first decade in full mode moves to the previous set. nr 60
			// becomes 58 below, so bead 59 is shown.
			if (nr==5 && Rozaniec.full) {
				String prev=Rozaniec.getPrevTajemnica();
				if (prev!=null) {
					tajemnica=prev;
					Rozaniec.tajemnica=tajemnica;
					nr=60;
				}
			}
			// Skips the missing beads 1-4: from 5, nr becomes 1 then -1, and setKoral shows 0.
			if (Rozaniec.page==Rozaniec.P_KORONKA && nr-1==4) nr=1;
			if (nr-1>=0) {
				// Lowered by two because setKoral adds one, e.g. 20 becomes 18 and bead 19 is
				// shown. At bead 0 nothing happens.
				nr-=2;
				setKoral();
			}
		}
	}

	public void next() {
		//next
		if (!Rozaniec.speak) {
			setKoral();
		}
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		// Tapping this header opens the same set-selection dialog as the change menu item.
		if (id == R.id.textView1) {
			View view = getTajemniceView();
			AlertDialog.Builder builder = new AlertDialog.Builder(StartFragment.getThemeContext(this));
			builder.setView(view);
			builder.setTitle(getString(R.string.seltaj));
			dlg = builder.create();
			dlg.show();
		}
	}

	public View getTajemniceView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.select, null);

		ListView list = view.findViewById(R.id.listView1);
		list.setAdapter(getAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// dlg is assigned once the view is built, and always before a row can be clicked.
				ustaw(position);
				dlg.dismiss();
			}
		});

		return view;
	}

	/**
	 * pos encodes enabled-set index times 5 plus the decade, e.g. pos 7 is the second enabled set,
	 * third decade. Enabled sets before it are turned off in full_ktore and the rest on, and nr
	 * becomes 2*11+5 = 27.
	 */
	public void ustaw(int pos) {
		int item=pos / 5;
		int koral=pos - (item * 5);
		setTajemnice();

		int ile=0;
		String taj=null;
		for (int i=0; i<Rozaniec.full_all.length; i++) {
			if (Rozaniec.full_all[i]) {
				if (ile<item) {
					Rozaniec.full_ktore[i] = false;
				} else {
					Rozaniec.full_ktore[i] = true;
				}
				if (ile==item) {
					taj=Rozaniec.TAJEMNICE[i];
				}
				ile++;
			}
		}
		tajemnica=taj;
		Rozaniec.tajemnica=tajemnica;
		nr=(koral * 11) +5;

		// The speech is stopped and reloaded with the new set, so it restarts from the chosen
		// bead.
		if (Rozaniec.speak && ttsService!=null) {
			ttsService.pause();
			ttsService.setTajemnica(Rozaniec.tajemnica, rozwazanie);
		}

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Rozaniec.kolorybar[Rozaniec.getCurrentTajemnica()]));

		// Lowered so that setKoral shows exactly the chosen decade start.
		nr--;
		setKoral();
	}

	/**
	 * Lists five rows per enabled set in full_all, in the same order ustaw decodes.
	 */
	public BaseAdapter getAdapter() {
		return new BaseAdapter() {
			// Row-count cache, computed once on the first getCount. Later changes to full_all are
			// not reflected.
			int ile=-1;

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				int item=position / 5;

				int color=0;
				// This local ile counts enabled sets up to the row's set and is independent of the
				// field.
				int ile=0;
				for (int i=0; i<Rozaniec.full_all.length; i++) {
					if (Rozaniec.full_all[i]) {
						if (ile==item) {
							color=Rozaniec.kolory[i];
							break;
						}
						ile++;
					}
				}

				if(convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context
							.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(android.R.layout.simple_list_item_2, null);
				}
				String[] txt=getText(position);
				TextView t1 = convertView.findViewById(android.R.id.text1);
				t1.setText(txt[0]);
				t1.setTextColor(Color.BLACK);
				((TwoLineListItem)t1.getParent()).setBackgroundColor(color);
				TextView t2 = convertView.findViewById(android.R.id.text2);
				t2.setText(txt[1]);
				t2.setTextColor(Color.BLACK);
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				if (ile==-1) {
					ile=0;
					for (int i=0; i<Rozaniec.full_all.length; i++) {
						if (Rozaniec.full_all[i]) ile++;
					}
				}
				return ile * 5;
			}

			public String[] getText(int position) {
				int item=position / 5;
				// One-based decade number within the set, e.g. position 7 gives 3.
				int koral=position - (item * 5)+1;

				String[] txt=new String[2];
				txt[0]=""+koral;

				String taj=null;
				int ile=0;
				for (int i=0; i<Rozaniec.full_all.length; i++) {
					if (Rozaniec.full_all[i]) {
						if (ile==item) {
							taj=Rozaniec.TAJEMNICE[i];
							break;
						}
						ile++;
					}
				}

				int res=getResources().getIdentifier(taj, "string", getPackageName());
				if (res!=0) {
					txt[0]+=" "+getString(res);
				}

				// The second line stays null when the set has no title for that decade.
				res=getResources().getIdentifier(taj+koral, "string", getPackageName());
				if (res!=0) {
					txt[1]=getString(res);
				}
				return txt;
			}
		};
	}

	@Override
	protected void onDestroy() {

		// Stops speech, releases the service and removes the notification and audio focus that
		// onCreate set up.
		if (ttsService!=null) {
			ttsService.koniec();
		}
		if (bound) {
			unbindService(sc);
		}
		NotificationManager notificationManager =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
		AudioManager am =(AudioManager) getSystemService(AUDIO_SERVICE);
		am.abandonAudioFocus(this);

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Saves the position, then resets the statics so that the next launch picks the set from
		// the settings again.
		back();
		if (Rozaniec.speak) {
			NotificationManager notificationManager =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(0);
		}
		super.onBackPressed();
	}

	public void back() {
		saveKoral();
		nr=-1;
		nrLast=-1;

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// A tap on the bead view advances one bead in manual mode. Returning false lets the view
		// handle the event as well.
		if (!Rozaniec.speak) {
			setKoral();
		}

		return false;
	}

	@Override
	public void onUpdateRozaniec(int left, int top, int right, int bottom) {
		ScrollView sw=findViewById(R.id.scrollView1);
		FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams) sw.getLayoutParams();
		lp.gravity=Gravity.TOP;
		lp.setMargins(left, top, right, bottom);
	}

	@Override
	public void onGlobalLayout() {
		rozaniec.refresh();
		// Removed after the first pass, so the view is refreshed once its size is known.
		rozaniec.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	}

	/**
	 * Marks the novena day as done until 23:59:59 today, then saves the result.
	 */
	public void nextDay() {
		Calendar end=Calendar.getInstance();
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		RozaniecNowena r=Rozaniec.getRozaniecNowena();
		r.lastDzien=end.getTimeInMillis();
		r.nextDzien=true;

		saveProperties();
	}

	public void saveProperties() {
		RozaniecNowena r= Rozaniec.getRozaniecNowena();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor=prefs.edit();
		// Keys carry the novena's page, so each novena keeps its own day state in the default
		// preferences.
		editor.putLong("LONGD"+r.page, r.lastDzien);
		editor.putBoolean("NEXTD"+r.page, r.nextDzien);
		editor.commit();
	}

	private ServiceConnection sc=new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			ttsService=null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			TTSService.TTSBinder binder = (TTSService.TTSBinder) service;
			if (binder != null) {
				// The service is given the current set before start(), so its first bead matches
				// the screen.
				ttsService = binder.getService();
				ttsService.setTTSListener(RozaniecViewActivity.this);

				ttsService.setTajemnica(tajemnica, rozwazanie);

				ttsService.start();
			}
		}
	};

	@Override
	public void onNext(int i) {
		// Service callbacks can arrive off the UI thread, so the step is posted.
		runOnUiThread(runNext);
	}

	private Runnable runNext=new Runnable(){

		@Override
		public void run() {
			setKoral();
			// Records the shown bead so that onStart or onInit can resume from it.
			nrLast=nr;
		}

	};

	@Override
	public void onReady() {
		runOnUiThread(runReady);
	}

	private Runnable runReady=new Runnable(){

		@Override
		public void run() {
			setKoral();
		}

	};


	/**
	 * what 0 gives the whole prayer without '@'. what 1 gives the part before '@', and what 2 the
	 * part from three characters after it. Both return null when there is no '@', and any other
	 * value gives null. '+' is removed first unless use_pause is set, so positions are found in
	 * the reduced text.
	 */
	public String getZdrowas(int what) {
		if (what==0) {
			if (zdrowas==null) {
				zdrowas=getString(R.string.z);
				if (zdrowas.indexOf('@')!=-1) {
					zdrowas=zdrowas.replace("@", "");
				}
				if (!Rozaniec.use_pause) {
					zdrowas=zdrowas.replace("+", "");
				}
			}
			return zdrowas;
		} else if (what==1) {
			if (zdrowas1==null) {
				zdrowas1=getString(R.string.z);
				if (!Rozaniec.use_pause) {
					zdrowas1=zdrowas1.replace("+", "");
				}
				int pos=zdrowas1.indexOf('@');
				if (pos!=-1) {
					zdrowas1=zdrowas1.substring(0, pos);
				} else {
					zdrowas1=null;
				}
			}
			return zdrowas1;
		} else if (what == 2) {
			if (zdrowas2 == null) {
				zdrowas2 = getString(R.string.z);
				if (!Rozaniec.use_pause) {
					zdrowas2 = zdrowas2.replace("+", "");
				}
				int pos = zdrowas2.indexOf('@');
				if (pos!=-1) {
					// Skips '@' and the two characters after it, e.g. '@' at 10 gives the text
					// from index 13.
					zdrowas2 = zdrowas2.substring(pos+3);
				} else {
					zdrowas2 = null;
				}
			}
			return zdrowas2;
		} else {
			return null;
		}
	}

	public String getOjcze() {
		if (ojcze==null) {
			ojcze=getString(R.string.o);
			if (!Rozaniec.use_pause) {
				ojcze=ojcze.replace("+", "");
			}
		}
		return ojcze;
	}

	public boolean isZdrowas() {
		if (isZdrowas==-1) {
			// True only when the prayer has an '@' split point for the added text.
			if (getZdrowas(1)==null) {
				isZdrowas=0;
			} else {
				isZdrowas=1;
			}
		}
		return isZdrowas==1;
	}

	private void clearTmp() {
		isZdrowas=-1;
		zdrowas=zdrowas1=zdrowas2=ojcze=null;
	}

	/**
	 * Reads the stored size in pixels, falling back to the current size, adds ile pixels, applies
	 * the result and saves it back.
	 */
	public void text(int ile) {
		SharedPreferences pref = getSharedPreferences("MAIN", MODE_PRIVATE);
		float txt=pref.getFloat("FONT", -1);
		TextView v=findViewById(R.id.textView2);
		if (txt==-1) {
			txt=v.getTextSize();

		}
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt+ile);
		SharedPreferences.Editor edit=pref.edit();
		edit.putFloat("FONT", v.getTextSize());
		edit.commit();

	}

	public void getModlitwa() {
	}

	@Override
	public void onTouchOne(View v) {
	}

	@Override
	public void onStartZoom(View v) {
		TextView t=findViewById(R.id.textView2);
		// Base size for the pinch. onZoom adds to it on each move.
		zoomfont=t.getTextSize();

	}

	@Override
	public void onZoom(View v, int change) {
		TextView t=(TextView) v;
		// Sizes below 10 px are ignored during the gesture.
		if (zoomfont + change >= 10) {
			t.setTextSize(TypedValue.COMPLEX_UNIT_PX, zoomfont+change);
		}

	}


	@Override
	public void onStopZoom(View v, int change) {
		// Keeps the final size by adding the total change to the stored size.
		text(change);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
	    System.out.println("AudioFocus:" + focusChange);
		// A positive value is a focus gain. If focus had been lost, the interrupted bead is spoken
		// again.
		if (focusChange > 0) {
			if (telefon) {
				telefon=false;
				if (nr!=-1) nr--;
				setKoral();
			}
		} else if (focusChange>AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			telefon=true;
			pause=true;
			if (ttsService!=null) ttsService.pause();
		}
	}
}
