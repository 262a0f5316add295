/*
 * Keeps the meditation list for the current language as a lazily created singleton. An index file
 * roz_nag_<lang>.txt lists each entry as name, file number and lpBase. Each entry's mystery texts
 * sit in a separate file roz_<lang><lpFile>.txt or, for built-in entries, in string resources.
 * load fills the list from the index, or from resources on first run and then saves it.
 * load(Rozwazanie) fills one entry's texts only when asked. The static cnt and lang must be set
 * before any file or resource call.
 */
package pl.mb.rozaniec.roz;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

import pl.mb.rozaniec.R;

public class Rozwazania
{
    /**
     * setLang calls equals on the current value, so lang must be non-null before setLang is first
     * called.
     */
    public static String lang;
	private static Rozwazania rozwazania;
	public static Context cnt;
	
    /**
     * Sets the order used by get() and getByLp; mapaBaza indexes the same entries by lpBase so add
     * can find one to replace.
     */
    ArrayList<Rozwazanie> lista=new ArrayList<Rozwazanie>();
	HashMap<Integer,Rozwazanie> mapaBaza=new HashMap<Integer,Rozwazanie>();
	
	/**
	 * Highest file number seen; add uses ++lastFile so new numbers never reuse a loaded one.
	 * reload does not reset it.
	 */
	private int lastFile;
	
	private Rozwazania(){
	}
	
	public static Rozwazania getInstance(){
		if(rozwazania==null){
			rozwazania=new Rozwazania();
		}
		return rozwazania;
	}
	
    public File getRozFile(){
        return new File(cnt.getFilesDir(), "roz_nag"+"_"+lang+".txt");
    }
    public File getRozFile(Rozwazanie r){
        // E.g. lang "pl" and lpFile 3 give "roz_pl3.txt".
        return new File(cnt.getFilesDir(), "roz"+"_"+lang+r.lpFile+".txt");
    }
  
    public static void setLang(String lg){
        if(!Rozwazania.lang.equals(lg)){
            Rozwazania.lang=lg;
            Rozwazania.getInstance().reload();
        }
    }
    
    public void reload(){
        // Both collections are cleared so the entries that load adds for the new language don't
        // mix with the old ones.
        lista.clear();
        mapaBaza.clear();
        load();
    }
	
	public void load(){
		File file=getRozFile();
		if(file.exists()){
    		BufferedReader reader=null;
    		try{
				String line = null;
				reader=new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
    	        // Each line: name@lpFile@lpBase
    	        while((line = reader.readLine()) != null){
	            	String[] lines=line.split("[@]");
	            	Rozwazanie r=new Rozwazanie();
	            	r.name=lines[0];
	            	r.lpFile=Integer.parseInt(lines[1]);
	            	r.lpBase=Integer.parseInt(lines[2]);
	            	add(r);
	            	// Loaded lines carry a nonzero lpFile, so add keeps it and only this max needs
	            	// tracking.
	            	if(r.lpFile>lastFile)lastFile=r.lpFile;
    	        }
    		}catch(Exception ex){
    			ex.printStackTrace();
    		}finally{
    			try{if(reader!=null)reader.close();}catch(IOException ex){ex.printStackTrace();}
    		}
    	}else{
    	    // Built-in meditations: only those with bundled string resources
    	    String[] dostepne=cnt.getResources().getStringArray(R.array.roz);
    	    for(int i=0;i<dostepne.length;i++){
    	        // An entry is kept only if resource "tr1<i+1>" exists, e.g. index 0 checks "tr11".
    	        int id=cnt.getResources().getIdentifier("tr1"+(i+1), "string", cnt.getPackageName());
    	        if(id!=0){
        	        Rozwazanie r=new Rozwazanie();
        	        r.name=dostepne[i];
        	        // Built-in entries get lpBase 0, -1, -2, … by array index. load(Rozwazanie) maps
        	        // this back to a resource index.
        	        r.lpBase=-i;
        	        // Zero makes add assign the next file number.
        	        r.lpFile=0;
        	        add(r);
    	        }
    	    }
    	    // Writes the index so later loads read the file instead of resources.
    	    save();
    	}
	}
	
	public void save(){
		BufferedWriter bw=null;
    	try{
    		File file=getRozFile();
    		bw=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),"UTF-8"));
    		for(Rozwazanie r:lista){
    			// Same name@lpFile@lpBase layout that load parses; readLine strips the CRLF.
    			bw.write(r.name+"@"+r.lpFile+"@"+r.lpBase+"\r\n");
    		}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}finally{
    		try{if(bw!=null)bw.close();}catch(IOException ex){ex.printStackTrace();}
    	}
	}
	
	public void add(Rozwazanie r){
		//usun taki sam
		Rozwazanie exist=getByBase(r.lpBase);
		// The replaced entry leaves the list and the new one goes to the end; mapaBaza.put
		// overwrites the old mapping.
		if(exist!=null){
	    	lista.remove(exist);
		}
		//dodaj do listy
		if(r.lpFile==0)r.lpFile=++lastFile;
    	lista.add(r);
    	mapaBaza.put(r.lpBase,r);
	}
	
	public String[] get(){
	    String[] res=new String[lista.size()];
	    for(int i=0;i<lista.size();i++){
	        res[i]=lista.get(i).name;
	    }
	    return res;
	}
    
    public Rozwazanie getByBase(int lpBase){
    	return mapaBaza.get(lpBase);
    }
    public Rozwazanie getByLp(int lp){
    	// Out-of-range index: reload if empty, a blank Rozwazanie if still empty, otherwise the
    	// first entry.
    	if(lista.size()>lp)return lista.get(lp);
    	if(lista.isEmpty())load();
    	if(lista.isEmpty())return new Rozwazanie();
    	return lista.get(0);
    }

    public boolean exists(){
    	return !lista.isEmpty();
    }
    
	public void load(Rozwazanie r){
	    
	    // A saved file wins; otherwise built-in entries (lpBase 0 or below) are filled from
	    // resources, and any other entry stays empty.
	    if(getRozFile(r).exists()){
        	BufferedReader reader=null;
        	try{
    	    	reader=new BufferedReader(new InputStreamReader(new FileInputStream(getRozFile(r)),"UTF-8"));
    		
    	    	String nrT=null;
    	    	StringBuilder tre=null;
    			String line;
        		// Cleared so reading again does not keep keys from an earlier fill.
        		r.mapa.clear();
    	        while((line = reader.readLine()) != null){
    	            if(line.startsWith("Tajemnica:")){
    	            	// "Tajemnica:b2" gives key "b2"; the text lines up to "/Tajemnica" are
    	            	// joined into its value.
    	            	String[] lines=line.split("[:]");
    	            	nrT=lines[1];
    	            	tre=new StringBuilder();
    	            }else if(line.startsWith("/Tajemnica")){
    	            	r.mapa.put(nrT,tre.toString());
    	            	tre=null;
    	            }else{
    	            	if(tre!=null)tre.append(line);
    	            }
    	        }
        	}catch(Exception ex){
        		ex.printStackTrace();
        	}finally{
        		try{if(reader!=null)reader.close();}catch(IOException ex){ex.printStackTrace();}
        	}		    
	    }else if(r.lpBase<=0){
    	    // Built-in texts come from string resources named t<letter><mystery><set>
    	    int i=1+-r.lpBase;
            int id;
            // Fills 20 keys, r1 to c5; e.g. letter b, mystery 2, set 3 reads resource "tb23" into
            // key "b2".
            for(String s:new String[]{"r","b","s","c"}){
                for(int j=1;j<6;j++){
                    String s1="t"+s+j+i;
                    id=cnt.getResources().getIdentifier(s1, "string", cnt.getPackageName());
                    String res=cnt.getResources().getString(id);
                    r.mapa.put(s+j,res);
                }
            }
            
        }
	}

    public void save(Rozwazanie r){
        BufferedWriter bw=null;
        try{
            File file=getRozFile(r);
            bw=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),"UTF-8"));
            // Writes the format load(Rozwazanie) reads: a header, the text, a closing marker; key
            // order follows the HashMap.
            for(String k:r.mapa.keySet()){
                bw.write("Tajemnica:"+k+"\r\n");
                bw.write(r.mapa.get(k)+"\r\n");
                bw.write("/Tajemnica"+"\r\n");
            }   
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            try{if(bw!=null)bw.close();}catch(IOException ex){ex.printStackTrace();}
        }
        
    }
}
