/*
 * Reads prayer texts aloud through Android TextToSpeech from a bound foreground service. start()
 * creates the engine, and its onInit callback starts a worker thread running run(). The worker
 * reports onReady and then sleeps on lock until speek(nr) stores a position and wakes it; it then
 * calls mow(), which queues the speech for that position. The last utterance of each position
 * carries an utterance id, so onUtteranceCompleted reports onNext(nr) to the listener, which can
 * call speek again to advance. pause() and koniec() clear isspeak so completions stop advancing,
 * and koniec() also shuts the engine down and releases the wake lock.
 */
package pl.mb.rozaniec;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Locale;

import pl.mb.rozaniec.roz.Rozwazania;

public class TTSService extends Service implements Runnable, TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
    private final IBinder myBinder = new TTSBinder();
    /**
     * Stop flag polled by the worker loop. koniec() sets it, and onInit resets it before each new
     * worker starts.
     */
    private boolean koniec  =false;
    private static final String jingel = "JINGEL";
    /**
     * Returned by onBind so a bound client can call the public methods directly on this instance.
     */
    class TTSBinder extends Binder {
        public TTSService getService(){
            return TTSService.this;
        }
    }

    /**
     * From Android O a notification needs a channel, so the "rosary" channel is created before
     * startForeground. The startId doubles as the notification id. START_NOT_STICKY means the
     * system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //START_NOT_STICKY
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(NotificationChannelFactory.create("rosary", "Mystery of the rosary", NotificationManager.IMPORTANCE_DEFAULT));
        }
        startForeground(startId, new NotificationCompat.Builder(this, "rosary").setSmallIcon(R.drawable.pk0).setContentTitle(getString(R.string.app_name)).build());
        return START_NOT_STICKY;
    }

    /**
     * Synchronized with mow(), so the engine is not stopped and dropped while a position is being
     * queued.
     */
    public synchronized void koniec(){
        isspeak = false;
        koniec = true;
        // Wakes the worker so it sees koniec and ends.
        synchronized (lock) {
            lock.notifyAll();
        }
        if (tts!=null){
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (wl!=null && wl.isHeld()){
            wl.release();
        }
    }

    /**
     * The caches are cleared first so the prayer texts and pause markers are read again on each
     * start. The wake lock and engine are each created only while null. The engine initialises
     * asynchronously and calls onInit, and speaking becomes possible only from there.
     */
    public void start(){
        clearTmp();

        if (wl==null) {
            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            if (powerManager!=null) {
                wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pl.mb.rozaniec:TTSService lock");
            }
        }
        if (tts==null) {
            tts = new TextToSpeech(this, this);
            // Registers the jingle sound under the key jingel so mow() can play it with
            // playEarcon.
            tts.addEarcon(jingel, getPackageName(), R.raw.jingiel);
        }
    }

    /**
     * Callbacks to the client: onReady once per worker start, and onNext with the position whose
     * speech just completed.
     */
    interface TTSListener{
        void onReady();
        void onNext(int id);
    }

    private TTSListener listener = null;
    public void setTTSListener(TTSListener listener){
        this.listener = listener;
    }

    private TextToSpeech tts  = null;
    /**
     * Monitor shared by run(), speek() and koniec(). The worker waits on it and the other two
     * notify it.
     */
    private Object lock = new Object();
    private String tajemnica = null;
    /**
     * Meditation number. mow() passes rozwazanie - 1 to Rozwazania.getByLp.
     */
    private int rozwazanie = 0;
    PowerManager.WakeLock wl = null;

    public TTSService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * onReady is called while holding lock, just before wait. A speek() from another thread
     * therefore blocks on lock until the worker is waiting, so its notify is not lost. Every
     * wake-up, including the one from koniec() and an interrupt, falls through to mow with the
     * latest nr.
     */
    @Override
    public void run() {
        boolean is_not_init = true;
        while(!koniec){
            synchronized (lock) {
                try {
                    if (is_not_init){
                        is_not_init = false;
                        if (listener!=null){
                            listener.onReady();
                        }
                    }
                    lock.wait();
                }  catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            mow(nr);
        }
    }

    /**
     * Sets the mystery set, which mow() uses as a resource-name prefix, and the meditation number.
     * The Hail Mary caches are reset, but the Our Father cache is kept.
     */
    public void setTajemnica(String tajemnica, int rozwazanie){

        this.tajemnica = tajemnica;
        this.rozwazanie = rozwazanie;

        this.zdrowas = null;
        this.zdrowas1 = null;
        this.zdrowas2 = null;
        this.isZdrowas = -1;
    }


    private boolean isspeak = false;
    private int nr = 0;
    /**
     * nr is stored before the notify so the woken worker reads the new position.
     */
    public void speek(int nr){
        this.isspeak = true;
        this.nr = nr;
        synchronized(lock) {
            lock.notifyAll();
        }
    }

    /**
     * Stops only the current speech; the worker thread and engine stay alive. Clearing isspeak
     * stops onUtteranceCompleted from calling onNext.
     */
    public void pause(){
        isspeak = false;
        if (tts!=null){
            tts.stop();
        }
    }

    /**
     * Position 0 is the opening, 1 the Our Father, 2 to 4 three Hail Marys, and from 5 on there
     * are blocks of 11 per mystery. Each branch attaches params only to its final utterance, so
     * completion fires once the whole position has been spoken. A branch that queues nothing with
     * params does not advance.
     */
    private synchronized void mow(int position){
            if (tts!=null) {
                HashMap<String, String> params = new HashMap<String, String>();
                // The id value is not checked in onUtteranceCompleted; its presence is what makes
                // the engine report completion.
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "test");

                if (position == 0) {  //znak krzyża
                    tts.speak(getString(R.string.znak), TextToSpeech.QUEUE_FLUSH, null);
                    tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);      //pauza
                    if (Rozaniec.page == Rozaniec.P_KORONKA) {
                        // Queued with clear false so the Our Father and Hail Mary follow the sign
                        // of the cross instead of flushing it.
                        add(get(getOjcze()), null, false);
                        add(getZdrowas(0) .split("[+]"), null, false);
                        tts.speak(getString(R.string.w), TextToSpeech.QUEUE_ADD, params);
                    }else {
                        if (Rozaniec.page == Rozaniec.P_NOWENNA) {
                            tts.speak(getString(R.string.n_beign), TextToSpeech.QUEUE_ADD, null);
                        } else if (Rozaniec.page == Rozaniec.P_WEZLY) {
                            tts.speak(getString(R.string.wezly1), TextToSpeech.QUEUE_ADD, null);
                        }
                        tts.speak(getString(R.string.w), TextToSpeech.QUEUE_ADD, params);
                    }
                } else if (position == 1) {
                        add(get(getOjcze()), params);
                } else if( position > 1 && position < 5){
                        add(getZdrowas(0) .split("[+]"), params);
                }else {
                    // Example: position 27 gives pp_nr 22, tajemnica_nr 2 and pos_a 0, the start
                    // of the third mystery. Position 28 gives pos_a 1, the first Hail Mary of that
                    // mystery. Positions 5 to 59 cover the five mysteries.
                    int pp_nr = position - 5;
                    int tajemnica_nr = (int) (pp_nr / 11d);

                    if (tajemnica_nr < 5) {
                        int pos_a = pp_nr - tajemnica_nr * 11;
                        if (pos_a == 0) {            //wciel. do tajemnicy
                                if (Rozaniec.page == Rozaniec.P_KORONKA) {
                                    tts.speak(getString(R.string.k_o), TextToSpeech.QUEUE_FLUSH, params);
                                } else {
                                    Resources resources = getResources();
                                    // For tajemnica "tr" and tajemnica_nr 0, this looks up the
                                    // string named tr1.
                                    int tajemnica_string_id = resources.getIdentifier(tajemnica + (tajemnica_nr + 1), "string", getPackageName());
                                    String string_ch = getString(R.string.ch) + "... ";
                                    // R.string.end and R.string.om are appended to the ch text for
                                    // every mystery after the first. For the first mystery they
                                    // are added only when Rozaniec.full is set and the set is not
                                    // "tr".
                                    if (tajemnica_nr > 0 || (Rozaniec.full && !tajemnica.equals("tr"))) {
                                        if (Rozaniec.view_fatima) string_ch = string_ch + getString(R.string.end) + "... ";
                                        if (Rozaniec.view_maryja) string_ch = string_ch + getString(R.string.om) + "... ";
                                    }
                                    tts.speak(string_ch, TextToSpeech.QUEUE_FLUSH, null);

                                    if (Rozaniec.page == Rozaniec.P_NOWENNA && tajemnica_nr == 0 && !tajemnica.equals("tr")) {//1 tajemnica
                                        // Days from Rozaniec.getDzien below 28 use n_end_1, and
                                        // later days use n_end_2.
                                        if (Rozaniec.getDzien() < 28) {
                                            tts.speak(getString(R.string.n_end_1), TextToSpeech.QUEUE_ADD, null);
                                        } else {
                                            tts.speak(getString(R.string.n_end_2), TextToSpeech.QUEUE_ADD, null);
                                        }
                                    } else if (Rozaniec.page == Rozaniec.P_WEZLY && tajemnica_nr == 3) {
                                        int resourceId2 = resources.getIdentifier("wezlyroz" + Rozaniec.getDzien(), "string", getPackageName());
                                        if (resourceId2 > 0) {
                                            // Strips tags such as <br>, <br/>, <b> and </b> from
                                            // the resource before speaking it.
                                            tts.speak(getString(resourceId2).replaceAll("[<][/]*(br|b)[/]*[>]", ""), TextToSpeech.QUEUE_ADD, null);
                                        }
                                    }

                                    tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);      //pauza

                                    String desc2;
                                    if (Rozaniec.jingel) {
                                        tts.playEarcon(jingel, TextToSpeech.QUEUE_ADD, null);
                                    }

                                    String tajemnica_string = getString(tajemnica_string_id);
                                    // Posts a notification with the mystery's icon and title while
                                    // its announcement is being queued.
                                    ikona((tajemnica_nr + 1), tajemnica_string);
                                    desc2 = tajemnica_string + "... ";

                                    // Meditation text for this mystery, spoken after the title
                                    // with "..." separators.
                                    String advice = Rozwazania.getInstance().getByLp(rozwazanie - 1).get(tajemnica, tajemnica_nr + 1);
                                    desc2 = desc2 + advice + "... ";
                                    tts.speak(desc2, TextToSpeech.QUEUE_ADD, null);

                                    tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);      //pauza

                                    // Appended, not flushed, so the introduction above plays
                                    // first. The Our Father's last piece carries params and ends
                                    // the position.
                                    add(get(getOjcze()), params, false);
                                }
                        }
                        else {
                            if (Rozaniec.page == Rozaniec.P_KORONKA) {
                                tts.speak(getString(R.string.k_d), TextToSpeech.QUEUE_FLUSH, params);
                            } else {

                                // The split form is used only when the Hail Mary text contains the
                                // '@' marker, which allows a per-bead clause to be inserted.
                                if (Rozaniec.view_added && isZdrowas()) {
                                    Resources resources = getResources();
                                    // Example: tajemnica "tr", tajemnica_nr 0 and pos_a 1 give
                                    // atr1_0_1. getIdentifier returns 0 when no such string
                                    // exists, which falls back to the plain Hail Mary.
                                    String name = "a" + tajemnica + (tajemnica_nr + 1) + "_" + (pos_a - 1) + "_1";
                                    int cr = resources.getIdentifier(name, "string", getPackageName());
                                    String to_send;
                                    if (cr != 0) {
                                        to_send = getZdrowas(1) + ", " + getString(cr) + ". " + getZdrowas(2);
                                    }else {
                                        to_send = getZdrowas(0);
                                    }
                                    add(get(to_send), params);

                                } else {                                        //normalna
                                    add(get(getZdrowas(0)), params);
                                }
                            }
                        }
                    }else if (pp_nr - tajemnica_nr * 11 == 0) {
                        if (Rozaniec.page == Rozaniec.P_KORONKA) {    //ostatnie
                            tts.speak(getString(R.string.k_s), TextToSpeech.QUEUE_FLUSH, null);
                            tts.speak(getString(R.string.k_s), TextToSpeech.QUEUE_ADD, null);
                            // Three repetitions, and only the last one carries params.
                            tts.speak(getString(R.string.k_s), TextToSpeech.QUEUE_ADD, params);
                        } else {
                                tts.speak(getString(R.string.ch), TextToSpeech.QUEUE_FLUSH, null);
                                StringBuilder str = new StringBuilder();
                                str.append(getString(R.string.ch));

                                if (Rozaniec.view_fatima) {
                                    str.append("..." + getString(R.string.end));
                                }
                                if (Rozaniec.view_maryja) {
                                    str.append("..." + getString(R.string.om));
                                }

                                if (Rozaniec.page == Rozaniec.P_NOWENNA) {
                                    if (Rozaniec.getDzien() < 28) {
                                        str.append("..." + getString(R.string.n_end_1));
                                    } else {
                                        str.append("..." + getString(R.string.n_end_2));
                                    }
                                }

                                if (Rozaniec.view_hail) {
                                    str.append("..." + getString(R.string.h));
                                }

                                tts.speak(str.toString(), TextToSpeech.QUEUE_FLUSH, null);

                                str = new StringBuilder();

                                if (Rozaniec.view_loretto)         //loretto
                                {
                                    str.append("..." + getString(R.string.ll).replace("<br/>", ""));
                                }
                                if (Rozaniec.view_obrona) {
                                    str.append("..." + getString(R.string.po));
                                }

                                if (Rozaniec.page == Rozaniec.P_NOWENNA) {

                                    String n_end = getString(R.string.n_end);
                                    str.append("..." + n_end + "..." + n_end + "..." + n_end);
                                } else if (Rozaniec.page == Rozaniec.P_WEZLY) {
                                    String wezly = getString(R.string.wezly).replaceAll("[<][/]*(br|h3|b)[/]*[>]", "");
                                    str.append(wezly);
                                }

                                if (str.length() > 0) {
                                    // Each piece separated by "..." is spoken after a 1 s pause,
                                    // and the last piece carries params. A leading "..." yields an
                                    // empty first piece. If no option added text, nothing here
                                    // carries params.
                                    String[] strings = str.toString().split("[.][.][.]");
                                    for (int i = 0; i < strings.length; i++) {
                                        tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);      //pauza
                                        tts.speak(strings[i], TextToSpeech.QUEUE_ADD, i == strings.length - 1 ? params : null);
                                    }
                                }
                        }
                    }
                }
            }

    }

    /**
     * True only while an engine exists and speek() has been called with no pause() or koniec()
     * since.
     */
    public boolean isSpeaking() {
        return tts!=null && isspeak;
    }

    @Override
    public void onInit(int status) {
        // On failure no worker starts, so onReady is never called.
        if (status == TextToSpeech.SUCCESS) {
            if (tts != null) {
                tts.setOnUtteranceCompletedListener(this);

                if (wl!=null && !wl.isHeld()){
                    wl.acquire();
                }

                Locale loc = Helper.setUserLang(this);
                tts.setLanguage(loc);
                // One worker thread per successful init; it calls onReady and then waits for
                // speek(). A koniec() before this start is cleared for the new worker.
                koniec = false;
                new Thread(this).start();
            }
        }else {
            Toast.makeText(this, getString(R.string.not_tts), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called by the engine for utterances that carry an utterance id. nr still holds the position
     * just spoken, so the listener decides which position comes next.
     */
    public void onUtteranceCompleted(String utteranceId) {
        if (listener!=null && isspeak){
            listener.onNext(nr);
        }
    }

    public void add(String[] translates, HashMap<String, String> params){
        add(translates, params, true);
    }
    /**
     * Pieces are spoken in order with Rozaniec.pause_ms of silence between them. Example: "a+b+c"
     * with clear true flushes the queue with a, then plays a pause, b, a pause, and c with params.
     * A single piece is both first and last, so it gets params itself.
     */
    public void add(String[] translates, HashMap<String, String> params, boolean clear){
            for (int j = 0; j < translates.length; j++) {
                if (j == 0) {
                    tts.speak(translates[j], clear ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, j == translates.length - 1 ? params : null);
                } else if (j == translates.length - 1) {
                    tts.speak(translates[j], TextToSpeech.QUEUE_ADD, params);
                } else {
                    tts.speak(translates[j], TextToSpeech.QUEUE_ADD, null);
                }
                if (j != translates.length - 1) {
                    tts.playSilence(Rozaniec.pause_ms, TextToSpeech.QUEUE_ADD, null);
                }
            }
    }


    /**
     * '+' marks pause points. With use_pause off, the texts have already had their '+' removed, so
     * this returns one piece.
     */
    public String[] get(String source){
        return source.split("[+]");
    }
    private String zdrowas = null;
    private String zdrowas1 = null;
    private String zdrowas2 = null;
    /**
     * Tri-state cache for isZdrowas(): -1 not yet checked, 0 no '@' marker, 1 marker present.
     */
    private int isZdrowas = -1;
    private String ojcze = null;

    /**
     * i 0 gives the whole text without '@', 1 the part before '@', and 2 the part after '@'.
     * Results are cached until clearTmp or setTajemnica. For 1 and 2, a missing marker returns
     * null and leaves the cache empty, so the lookup repeats on each call. Any other i returns
     * null.
     */
    public String getZdrowas(int i){
        if (i == 0){
            if (zdrowas==null){
                zdrowas = getString(R.string.z);                   //bez @
                if (zdrowas.indexOf('@') != -1) {
                    zdrowas = zdrowas.replace("@", "");
                }
                if (!Rozaniec.use_pause){
                    zdrowas = zdrowas.replace("+", "");
                }
            }
            return zdrowas;
        } else if (i == 1) {
            if (zdrowas1==null){
                zdrowas1 = getString(R.string.z);               //cala      @ ... +
                if (!Rozaniec.use_pause){
                    zdrowas1 = zdrowas1.replace("+", "");
                }
                int pos = zdrowas1.indexOf('@');
                if (pos != -1) {                //jeili jest @
                    zdrowas1 = zdrowas1.substring(0, pos);
                } else {
                    zdrowas1 = null;
                }
            }
            return zdrowas1;
        }else if (i == 2) {
            if (zdrowas2==null){
                zdrowas2 = getString(R.string.z);               // @ ... +
                if (!Rozaniec.use_pause){
                    zdrowas2 = zdrowas2.replace("+", "");
                }

                int pos = zdrowas2.indexOf('@');
                if (pos != -1) {                //jeili jest @
                    // Skips '@' and the two characters that follow it.
                    zdrowas2 = zdrowas2.substring(pos+3);
                } else {
                    zdrowas2 = null;
                }
            }
            return zdrowas2;
        }

        return null;
    }

    public boolean isZdrowas(){
        if (isZdrowas==-1){
            if (getZdrowas(1) == null){
                isZdrowas = 0;
            }else{
                isZdrowas = 1;
            }
        }
        return isZdrowas==1;
    }

    public  String getOjcze(){
        if (ojcze==null){
            ojcze = getString(R.string.o);
            if (!Rozaniec.use_pause){
                ojcze = ojcze.replace("+", "");
            }
        }
        return ojcze;
    }


    /**
     * Called from start(), so a change to Rozaniec.use_pause takes effect on the next start.
     */
    private void clearTmp(){
        isZdrowas = -1;
        zdrowas = null;
        zdrowas1 = null;
        zdrowas2 = null;
        ojcze = null;
    }

    /**
     * Builds the mystery notification: the drawable pk plus the mystery number as the icon, desc
     * as the text, and a tap that opens StartActivity through a launcher intent.
     */
    public void ikona(int tajemnica, String desc){
        int resourceId = getApplicationContext().getResources().getIdentifier("pk" + tajemnica, "drawable", getApplicationContext().getPackageName());

        if (resourceId!=-1) {
            Intent intent = new Intent(getApplicationContext(), StartActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // FLAG_IMMUTABLE exists only from API 23, hence the version check.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT>=Build.VERSION_CODES.M?PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE:PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(resourceId)
                    .setContentText(desc)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = "rosary";
                NotificationChannel mChannel = new NotificationChannel(id, "Mystery of the rosary", NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription("Shows the number of the mystery of the rosary");

                notificationManager.createNotificationChannel(mChannel);

                builder.setChannelId(id);
            }

            // Uses id 0, so each new mystery replaces the previous notification.
            notificationManager.notify(0, builder.build());
        }
    }
}
