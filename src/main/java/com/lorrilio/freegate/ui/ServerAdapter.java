/*
 * Backs a ListView with the server list held by a HatVPNService. The constructor registers the
 * adapter as both adapter and click listener, and getCount returns 0 until setVPNService supplies
 * the data. Each row shows the entry's "Name", a flag chosen by the name's prefix and a checkmark
 * on the selected row. A click moves the checkmark and records the position here, on the service
 * and in preferences. getVPNBundle then combines the selected entry's gateway and secret fields
 * with the service's device id into a connection profile.
 */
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
	/**
	 * Holds a cell's three child views, stored on the cell through setTag.
	 */
	public final class ViewHolder {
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
		// Registering here makes the list query getCount immediately, which returns 0 because data
		// is still null.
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
		// Builds a Bundle of the entry's ServerIP, RemoteId, LocalId and SharedSecret; every
		// lookup precedes the first put, so any missing field or bad position gives an empty
		// Bundle.
		Bundle profile = new Bundle();
		try{
			JSONObject server = (JSONObject)this.data.serverListArray.get(position);
			
			String gateway = server.getString("ServerIP");
			String remoteId = server.getString("RemoteId");
			String localId = server.getString("LocalId");
			String sharedSecret = server.getString("SharedSecret");

			profile.putString("gateway",gateway );
			profile.putString("remote_id",remoteId );
			profile.putString("local_id",localId );
			profile.putString("SharedSecret",sharedSecret );
		}catch(Exception ex){
		}
		return profile;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			View holderCell = layoutInflater.inflate(R.layout.server_list_cell, null);
			holder.image = holderCell.findViewById(R.id.image_icon_in_cell);
			holder.title = holderCell.findViewById(R.id.title_server_in_cell);
			holder.checkon = holderCell.findViewById(R.id.checkmark_server_in_cell);
			
			holderCell.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The returned row is this newly inflated cell; holder is re-pointed at its views and
		// stored as its tag.
		View cell = layoutInflater.inflate(R.layout.server_list_cell, null);
		holder.image = cell.findViewById(R.id.image_icon_in_cell);
		holder.title = cell.findViewById(R.id.title_server_in_cell);
		holder.checkon = cell.findViewById(R.id.checkmark_server_in_cell);
		cell.setTag(holder);

		String nameString = "";
		try {
			// Rows read the capitalised "Name" key, while HatVPNService's name lookups read
			// "name".
			nameString = ((JSONObject)this.data.serverListArray.get(position)).getString("Name");
			holder.title.setText(nameString);
		} catch (Exception ex) {}
		
		// The first matching country prefix picks the flag; a name that matches none, or an empty
		// name after a failed lookup, gets flag_cn.
		if(nameString.startsWith("英国")){
			holder.image.setImageResource(R.drawable.flag_gb);
		}else if(nameString.startsWith("美国")){
			holder.image.setImageResource(R.drawable.flag_us);
		}else if(nameString.startsWith("德国")){
			holder.image.setImageResource(R.drawable.flag_de);
		}else if(nameString.startsWith("澳大利亚")){
			holder.image.setImageResource(R.drawable.flag_au);
		}else if(nameString.startsWith("日本")){
			holder.image.setImageResource(R.drawable.flag_jp);
		}else if(nameString.startsWith("韩国")){
			holder.image.setImageResource(R.drawable.flag_kr);
		}else if(nameString.startsWith("新加坡")){
			holder.image.setImageResource(R.drawable.flag_sg);
		}else if(nameString.startsWith("荷兰")){
			holder.image.setImageResource(R.drawable.flag_nl);
		}else{
			holder.image.setImageResource(R.drawable.flag_cn);
		}
		
		// The checkmark follows the service's indexServer, so the selection is redrawn correctly
		// whenever rows are rebuilt.
		holder.checkon.setVisibility(this.data.indexServer == position ? View.VISIBLE : View.INVISIBLE);
		return cell;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id){
		// child views are indexed relative to the first visible row
		View previous = lv.getChildAt(indexServer - lv.getFirstVisiblePosition());
		if (previous != null) {
			previous.findViewById(R.id.checkmark_server_in_cell).setVisibility(View.INVISIBLE);
		}
		view.findViewById(R.id.checkmark_server_in_cell).setVisibility(View.VISIBLE);
		
		// Updated only after the old checkmark is cleared, because that lookup needs the old
		// position.
		indexServer = position;

		this.data.indexServer = indexServer;
		// Persisted under "index_server_list" so the choice can be read back later.
		this.data.defaults.edit().putInt("index_server_list",indexServer).apply();
	}

	/**
	 * Must be called before getView, onItemClick or getVPNBundle, which dereference data without a
	 * null check.
	 */
	public void setVPNService(HatVPNService para_data){
		this.data = para_data;
		this.freeLength = this.data.serverCount();
	}

	/**
	 * Profile for the selected row: the same fields as getItem, plus username set to the device id
	 * and password set to its first 20 characters. A missing field yields an empty Bundle, since
	 * all four lookups precede the first put; a uuid shorter than 20 characters leaves username
	 * set but no password or VIP.
	 */
	public Bundle getVPNBundle(){
		Bundle profile = new Bundle();
		try{
			JSONObject server = (JSONObject)this.data.serverListArray.get(indexServer);

			String gateway = server.getString("ServerIP");
			String remoteId = server.getString("RemoteId");
			String localId = server.getString("LocalId");
			String sharedSecret = server.getString("SharedSecret");

			profile.putString("gateway",gateway );
			profile.putString("remote_id",remoteId );
			profile.putString("local_id",localId );
			profile.putString("SharedSecret",sharedSecret );
			profile.putString("username",this.data.getUUID() );
			profile.putString("password",this.data.getUUID().substring(0, 20));

			profile.putBoolean("VIP",true);
		}catch(Exception ex){
		}

		return profile;
	}
    
    /**
     * Local selection read by onItemClick and getVPNBundle; starts at 0 and is copied to the
     * service on each click.
     */
    private int indexServer = 0;
	/**
	 * Sets only the local index; the service's indexServer, which drives the checkmarks, is left
	 * unchanged.
	 */
	public void setIndexServer(int para_index){
		indexServer = para_index;
	}

}
