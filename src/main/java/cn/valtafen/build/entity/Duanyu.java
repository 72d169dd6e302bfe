/*
 * Lazily builds one shared instance whose list holds each non-empty line of the duanyu.txt asset,
 * and returns a random line on request.
 */
package cn.valtafen.build.entity;

import cn.valtafen.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

public class Duanyu {
	
	private static Random random = new Random();
	
	private ArrayList<String> list;
	
	private static Duanyu duanyu;
	
	public static Duanyu get(){
		if(duanyu == null)
			duanyu = new Duanyu();
		// Loads only while the list is null. After an IOException the list keeps the lines read so
		// far, possibly none, and is not reloaded because it is no longer null.
		if(duanyu.list == null){
			duanyu.list = new ArrayList<String>();
			InputStream is = null;
			try {
				is = App.getInstance().getAssets().open("duanyu.txt");
				BufferedReader buffer = new BufferedReader(new InputStreamReader(is));
				String line = null;
				while((line = buffer.readLine()) != null){
					if(!line.equals("")){
						duanyu.list.add(line);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(is != null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return duanyu;
	}
	
	
	public ArrayList<String> getList() {
		return list;
	}

	/**
	 * An empty list makes nextInt throw IllegalArgumentException, because its bound must be
	 * positive.
	 */
	public String random(){
		if(random == null)
			random = new Random();
		
		int result = random.nextInt(list.size());
		return list.get(result);
	}

}
