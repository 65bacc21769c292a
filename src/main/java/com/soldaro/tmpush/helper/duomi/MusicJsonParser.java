/*
 * Turns JSON responses into lists of board and song records, and into a single song URL. Each
 * static method reads one named array and builds a holder object for each element. On a
 * JSONException it logs the whole JSON and returns whatever it collected before the failure.
 * BoardInfo and SongInfo are plain mutable holders; the parser never sets cover, playing or
 * querying, so callers fill those in.
 */
package com.soldaro.tmpush.helper.duomi;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicJsonParser {
	
    private static final String LOG_TAG = "tmpush.json";
	
	/**
	 * Name, id and subtitle fall back to defaults, but imageh and detail are read with getString,
	 * so a missing one throws and ends the loop. For example, if the third element lacks "detail",
	 * the list keeps the first two boards and drops the rest.
	 */
	public static List<BoardInfo> parseBoardInfoes(JSONObject json){
		List<BoardInfo> result=new ArrayList<BoardInfo>();
		try {
			JSONArray infoesJSON=json.getJSONArray("boardInfos");
			for(int i=0;i<infoesJSON.length();i++){
				JSONObject obj=infoesJSON.getJSONObject(i);
				BoardInfo info=new BoardInfo();
				info.setName(obj.optString("boardName", "not known"));
				info.setId(obj.optString("boardId", ""));
				info.setSubtitle(obj.optString("subtitle", ""));
				// The image URL is a fixed base path, then the imageh value, then ".png"; the
				// detail URL is a fixed base path followed by the detail value.
				info.setImageUrl("http://media-server.example/tmpush-music/images/"+obj.getString("imageh")+".png");
				info.setDetailUrl("http://media-server.example/tmpush-music/"+obj.getString("detail"));
				
				result.add(info);
			}
			
		} catch (JSONException e) {
            // Reaching here still returns the partial list, never null.
            Log.e(LOG_TAG, "error occurs while parsing json: "+json.toString());
		}
		
		return result;
	}
	
	/**
	 * Follows the same pattern as parseBoardInfoes; only "url" is required, so an element without
	 * it ends parsing at that point.
	 */
	public static List<SongInfo> parseBoardDetailInfoes(JSONObject json){
		List<SongInfo> result=new ArrayList<SongInfo>();
		try {
			JSONArray infoesJSON=json.getJSONArray("boardContents");
			for(int i=0;i<infoesJSON.length();i++){
				JSONObject obj=infoesJSON.getJSONObject(i);
				SongInfo info=new SongInfo();
				info.setName(obj.optString("contentName", "not known"));
				info.setSinger(obj.optString("singerName", "not known"));
				info.setId(obj.optString("songId", ""));
				info.setUrl(obj.getString("url"));
				
				result.add(info);
			}
			
		} catch (JSONException e) {
            Log.e(LOG_TAG, "error occurs while parsing json: "+json.toString());
		}
		
		return result;
	}
	
	/**
	 * Each pass overwrites result, so the last element decides the outcome. Given
	 * [{url:a},{url:b}], it returns b. If that last element has no url, it returns null even when
	 * earlier ones had one. An empty array, or a failure before any element is read, also gives
	 * null.
	 */
	public static String parseSongUrl(JSONObject json){
		String result=null;
		try {
			JSONArray infoesJSON=json.getJSONArray("songFiles");
			for(int i=0;i<infoesJSON.length();i++){
				JSONObject obj=infoesJSON.getJSONObject(i);
				result=obj.optString("url", null);
			}
			
		} catch (JSONException e) {
            Log.e(LOG_TAG, "error occurs while parsing json: "+json.toString());
		}
		
		return result;
	}
	
	
	
    /**
     * One chart entry; cover stays null until a caller sets it.
     */
    public static class BoardInfo{
        private String name;
        private String id;
        private String subtitle;
        private String imageUrl;
        private String detailUrl;
        private Drawable cover;

        
        public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getSubtitle() {
			return subtitle;
		}
		public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
		}
		public String getImageUrl() {
			return imageUrl;
		}
		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
		public String getDetailUrl() {
			return detailUrl;
		}
		public void setDetailUrl(String detailUrl) {
			this.detailUrl = detailUrl;
		}
		public Drawable getCover() {
			return cover;
		}
		public void setCover(Drawable cover) {
			this.cover = cover;
		}
    }
    
    /**
     * One song entry; playing and querying start false, and only callers change them.
     */
    public static class SongInfo{
        private String name;
        private String singer;
        private String id;
        private String url;
        private boolean playing;
        private boolean querying;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getSinger() {
			return singer;
		}
		public void setSinger(String singer) {
			this.singer = singer;
		}
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public boolean isPlaying() {
			return playing;
		}
		public void setPlaying(boolean playing) {
			this.playing = playing;
		}
		public boolean isQuerying() {
			return querying;
		}
		public void setQuerying(boolean querying) {
			this.querying = querying;
		}
    }
}
