/*
 * Downloads new meditations for the current language in the background and merges them into the
 * Rozwazania singleton. onPreExecute checks connectivity and clears ok when offline, which makes
 * doInBackground return at once. Otherwise doInBackground POSTs the stored date and the language,
 * parses the tagged response lines into Rozwazanie objects, and adds and saves each one as its
 * closing tag arrives. onPostExecute then writes the index file once and reports the count held in
 * ile. Rozwazania.lang and Rozwazania.cnt must be set before execute, because the download and the
 * saves read them.
 */
package pl.mb.rozaniec.roz;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Downloader  extends AsyncTask<String,Integer,Integer>
{
    /**
     * Read by doInBackground, which skips the request entirely when this is false.
     */
    boolean ok=true;
    Context cnt;
    
    public Downloader(Context cnt) {
        this.cnt=cnt;
    }
    
    @Override
    protected void onPreExecute()
    {
        // Runs on the UI thread before doInBackground, so showing a Toast here is allowed.
        ConnectivityManager connectivityManager 
             = (ConnectivityManager) cnt.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            Toast.makeText(cnt, "Brak internetu", Toast.LENGTH_LONG).show();
            ok=false;
        }
    }
    
    /**
     * Counts the meditations saved (RNAG- lines). It is written on the worker thread and read in
     * onPostExecute, which AsyncTask runs after doInBackground finishes.
     */
    int ile=0;
    
    @Override
    protected Integer doInBackground(String... params)
    {
        // The result is always null; onPostExecute relies on ile instead.
        if (!ok) return null;
        String lang=Rozwazania.lang;
        
        HttpURLConnection connection = null;
        BufferedReader reader = null;

        try{
            System.out.println("DOWNLOAD "+lang);
            SharedPreferences prefs = cnt.getSharedPreferences("MAIN",Context.MODE_PRIVATE);

            // Body is t=<stored date>&lang=<lang>, with "0" when no date is stored yet, e.g.
            // "t=0&lang=pl" on a first download.
            String data =  URLEncoder.encode("t", "UTF-8") + "=" + URLEncoder.encode(prefs.getString("ROZ_DATE_"+lang, "0"), "UTF-8");
            data += "&" + URLEncoder.encode("lang", "UTF-8") + "=" + URLEncoder.encode(lang, "UTF-8");
            BufferedWriter wr = null;
            
            boolean end=false;
            // Runs exactly once, since end is set after the first pass whether or not reading
            // succeeded.
            while(!end){
                // The endpoint can be replaced through the ROZ_URL preference.
                connection = (HttpURLConnection) new URL(prefs.getString("ROZ_URL", "https://rosary.example/prayer/rosary_txt.php")).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                wr = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(),"UTF-8"));
                wr.write(data);
                wr.flush();
                
                try {
                    // Read errors are caught by this inner try, so the commit below is skipped and
                    // the old date stays stored.
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"),512);
                    String line;
                    Rozwazanie r=null;
                    StringBuilder tre=null;
                    String nrT=null;
                    SharedPreferences.Editor prefsEd = prefs.edit();
                    // Response lines: DATE@, RNAG@/RNAG- around each meditation, RPOZ@/RPOZ- around each mystery text
                    while ((line = reader.readLine()) != null) {
                        System.out.println(line);
                        // The date is committed only after the whole response is read, so a failed
                        // download is asked for again.
                        if(line.startsWith("DATE@")){
                            String[] lines=line.split("[@]");
                            prefsEd.putString("ROZ_DATE_"+lang,lines[1]);
                            
                        }else if(line.startsWith("RNAG@")){
                            // Field 1 is lpBase and field 3 is the name; lpFile stays 0, so add
                            // gives the entry the next free file number.
                            String[] lines=line.split("[@]");
                            r=new Rozwazanie();
                            r.lpBase=Integer.parseInt(lines[1]);
                            r.name=lines[3];
                        }else if(line.startsWith("RNAG-")){
                            // add replaces any entry with the same lpBase; save(r) writes this
                            // meditation's texts to its own file.
                            Rozwazania.getInstance().add(r);
                            Rozwazania.getInstance().save(r);
                            ile++;
                            
                        }else if(line.startsWith("RPOZ@")){
                            String[] lines=line.split("[@]");
                            // Key joins fields 1 and 2, e.g. "RPOZ@b@2" gives "b2", the form
                            // Rozwazanie.get builds.
                            nrT=lines[1]+lines[2];
                            tre=new StringBuilder();
                        }else if(line.startsWith("RPOZ-")){
                            r.mapa.put(nrT,tre.toString());
                            tre=null;
                        }else if(tre!=null){
                            tre.append(line);
                        }   
                    }//while
                    prefsEd.commit();
                }catch(Exception ex){
                    ex.printStackTrace();
                }finally{
                    if(reader!=null)reader.close();
                }//finally
                end=true;
            }//while

            
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            // Disconnects whatever connection the single pass opened, even after an exception.
            if(connection!=null)connection.disconnect();
        }//finally
        return null;
    }
    
    @Override
    protected void onProgressUpdate(Integer... progress)
    {
    }
    
    @Override
    protected void onPostExecute(Integer result)
    {
        // The index file is rewritten only when at least one meditation arrived.
        if(ile>0){
            Rozwazania.getInstance().save();
            Toast.makeText(cnt, "Pobrano "+ile+" rozważań.", Toast.LENGTH_LONG).show();
        }
    }
}
