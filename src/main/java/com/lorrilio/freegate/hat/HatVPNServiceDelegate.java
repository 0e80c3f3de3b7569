/*
 * Callbacks that HatVPNService uses to report results; the list and error callbacks fire on OkHttp
 * threads.
 */
package com.lorrilio.freegate.hat;

import org.json.JSONArray;
import org.json.JSONObject;

public interface HatVPNServiceDelegate {
    //拿到VPN信息
	void vpnServer_didGetVPN(HatVPNService server, JSONObject vpn);
	
	//拿到VPN服务器列表
	void vpnServer_didGetVPNServerList(HatVPNService server, JSONArray serverlist);

	void vpnServer_errorMessage(HatVPNService server, String message);
}
