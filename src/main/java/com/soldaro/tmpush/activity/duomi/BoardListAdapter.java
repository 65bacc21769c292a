/*
 * Binds the board list to rows that show a cover, a title and a subtitle. Covers are loaded
 * lazily: when a BoardInfo has no cover yet, getView starts an ImageDownloader tagged with the row
 * position and gives it the row's ImageView. The downloader's done callback stores the drawable on
 * the matching BoardInfo, so later bindings of that row reuse it instead of downloading again.
 */
package com.soldaro.tmpush.activity.duomi;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldaro.tmpush.R;
import com.soldaro.tmpush.helper.duomi.ImageDownloader;
import com.soldaro.tmpush.helper.duomi.MusicJsonParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class BoardListAdapter extends BaseAdapter implements ImageDownloader.ImageDownloadCallback{
	private static String LOG_TAG = "tmpush.boardListAdapter";
	private List<MusicJsonParser.BoardInfo> infoes;
	public BoardListAdapter(List<MusicJsonParser.BoardInfo> infoes){
		this.infoes = infoes;
	}
	@Override
	public int getCount() {
		return infoes.size();
	}

	@Override
	public Object getItem(int position) {
		return infoes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the data position. BoardListActivity relies on this to index infoes from the
		// click id.
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Each position is its own view type, so a recycled convertView handed to getView always
		// came from the same position.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// ListView needs at least one view type, so an empty list still reports 1.
		return Math.max(1, infoes.size());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MusicJsonParser.BoardInfo info = infoes.get(position);
		
		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.duomi_music_board_list_item, parent, false);
		}
		
		ImageView cover = (ImageView)convertView.findViewById(R.id.duomi_music_board_item_cover);
		Drawable drawable = info.getCover();
		// With no cover stored yet, each binding starts a new download until done() saves one. A
		// malformed URL is only logged, and the image view keeps whatever it showed before.
		if(drawable == null){
			URL imageUrl;
			try {
				imageUrl = new URL(info.getImageUrl());
				ImageDownloader downloader = new ImageDownloader(position, this, cover);
				downloader.execute(imageUrl);
			} catch (MalformedURLException e) {
				Log.e(LOG_TAG, "error occurs while constructing url from [" + info.getImageUrl() + "]", e);
			}
		}else{
			cover.setImageDrawable(drawable);
		}
		
		TextView name = (TextView) convertView.findViewById(R.id.boardTitle);
		name.setText(info.getName());
		
		TextView subtitle = (TextView) convertView.findViewById(R.id.boardSubtitle);
		subtitle.setText(info.getSubtitle());
		return convertView;
	}

	@Override
	public void done(int id, Drawable drawable) {
		// id is the position that getView passed to ImageDownloader, so it indexes the same list.
		MusicJsonParser.BoardInfo info = infoes.get(id);
		info.setCover(drawable);
	}
}
