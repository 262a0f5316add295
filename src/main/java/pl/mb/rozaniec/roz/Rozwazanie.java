/*
 * Holds one meditation's name, lpBase, file number and mystery texts; both get methods fill the
 * text map through Rozwazania when it is empty.
 */
package pl.mb.rozaniec.roz;

import java.util.HashMap;

public class Rozwazanie
{
	String name;
	int lpBase;
	int lpFile;
	HashMap<String,String> mapa=new HashMap<String,String>();
	
	public String get(String nr){
		if(mapa.isEmpty())Rozwazania.getInstance().load(this);
		return mapa.get(nr);
	}
	
	public String get(String litera,int nr_tajemnicy){
		if(mapa.isEmpty())Rozwazania.getInstance().load(this);
		String key;
		// A longer letter drops its first character, e.g. ("tb", 2) gives "b2".
		if(litera.length()==1){
		    key=litera+nr_tajemnicy;
		}else{
		    key=litera.substring(1)+nr_tajemnicy;
		}
		return mapa.get(key);
	}
}
