package com.lorrilio.freegate.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilio.freegate.R;
import com.lorrilio.freegate.hat.HatVPNService;

import org.json.JSONObject;

public class ServerAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	public final class Zujian {
		public ImageView image;
		public TextView title;
		public ImageView checkon;
	}
	private LayoutInflater layoutInflater;
	private Context context;
	private HatVPNService data;
	private ListView lv;
	private int freeLength = 0;
	private int vipLength = 0;
	
	public ServerAdapter(Context con,ListView listView) {
		this.context = con;
		data = null;
		lv = listView;
		layoutInflater = LayoutInflater.from(context);
		lv.setAdapter(this);
		lv.setOnItemClickListener(this);
	}

	
	@Override
	public int getCount() {
	    if(data != null){
            return data.serverCount();
        }   
        return 0;
	}

	@Override
	public Object getItem(int position) {
		Bundle bb = new Bundle();
		try{
			JSONObject server = (JSONObject)((JSONObject)this.data.serverListArray.get(position));
			
			String gateway = server.getString("ServerIP");
			String remoteId = server.getString("RemoteId");
			String localId = server.getString("LocalId");
			String sharedSecret = server.getString("SharedSecret");

			bb.putString("gateway",gateway );
			bb.putString("remote_id",remoteId );
			bb.putString("local_id",localId );
			bb.putString("SharedSecret",sharedSecret );
		}catch(Exception ex){
		}
		return bb;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Zujian view = null;
		if (convertView == null) {
			view = new Zujian();
			View ll = layoutInflater.inflate(R.layout.server_list_cell, null);
			view.image = (ImageView) ll.findViewById(R.id.image_icon_in_cell);
			view.title = (TextView) ll.findViewById(R.id.title_server_in_cell);
			view.checkon = (ImageView) ll.findViewById(R.id.checkmark_server_in_cell);
			
			ll.setTag(view);
		} else {
			view = (Zujian) convertView.getTag();
		}

		View news = layoutInflater.inflate(R.layout.server_list_cell, null);
		view.image = (ImageView) news.findViewById(R.id.image_icon_in_cell);
		view.title = (TextView) news.findViewById(R.id.title_server_in_cell);
		view.checkon = (ImageView) news.findViewById(R.id.checkmark_server_in_cell);
		news.setTag(view);

		String nameString = "";
		try {
			nameString = ((JSONObject)this.data.serverListArray.get(position)).getString("Name");
			view.title.setText(nameString);
		} catch (Exception ex) {}
		
		if(nameString.startsWith("英国")){
			view.image.setImageResource(R.drawable.flag_gb);
		}else if(nameString.startsWith("美国")){
			view.image.setImageResource(R.drawable.flag_us);
		}else if(nameString.startsWith("德国")){
			view.image.setImageResource(R.drawable.flag_de);
		}else if(nameString.startsWith("澳大利亚")){
			view.image.setImageResource(R.drawable.flag_au);
		}else if(nameString.startsWith("日本")){
			view.image.setImageResource(R.drawable.flag_jp);
		}else if(nameString.startsWith("韩国")){
			view.image.setImageResource(R.drawable.flag_kr);
		}else if(nameString.startsWith("新加坡")){
			view.image.setImageResource(R.drawable.flag_sg);
		}else if(nameString.startsWith("荷兰")){
			view.image.setImageResource(R.drawable.flag_nl);
		}else{
			view.image.setImageResource(R.drawable.flag_cn);
		}
		
		view.checkon.setVisibility(this.data.indexServer == position ? View.VISIBLE : View.INVISIBLE);
		return news;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id){
		// child views are indexed relative to the first visible row
		View previous = lv.getChildAt(indexServer - lv.getFirstVisiblePosition());
		if (previous != null) {
			previous.findViewById(R.id.checkmark_server_in_cell).setVisibility(View.INVISIBLE);
		}
		view.findViewById(R.id.checkmark_server_in_cell).setVisibility(View.VISIBLE);
		
		indexServer = position;

		this.data.indexServer = indexServer;
		this.data.defaults.edit().putInt("index_server_list",indexServer).apply();
	}

	public void setVPNService(HatVPNService para_data){
		this.data = para_data;
		this.freeLength = this.data.serverCount();
	}

	public Bundle getVPNBundle(){
		int freePadding = indexServer;
		Bundle bb = new Bundle();
		try{
			JSONObject server = (JSONObject)this.data.serverListArray.get(freePadding);

			String gateway = server.getString("ServerIP");
			String remoteId = server.getString("RemoteId");
			String localId = server.getString("LocalId");
			String sharedSecret = server.getString("SharedSecret");

			bb.putString("gateway",gateway );
			bb.putString("remote_id",remoteId );
			bb.putString("local_id",localId );
			bb.putString("SharedSecret",sharedSecret );
			bb.putString("username",this.data.getUUID() );
			bb.putString("password",this.data.getUUID().substring(0, 20));

			bb.putBoolean("VIP",true);
		}catch(Exception ex){
		}

		return bb;
	}
    
    private int indexServer = 0;
	public void setIndexServer(int para_index){
		indexServer = para_index;
	}

}
