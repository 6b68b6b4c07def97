/*
 * Keeps, in one process-wide instance, the server list parsed by Gson from a JSON response into
 * HttpRespServer. reset() must run first to create the map and clear the counters. loadServers
 * then fills the map keyed by server_id, records the default server and encryption values, and
 * sets loaded only when server entries were present.
 */
package me.zallefen.go.core;

import android.content.Context;

import java.util.HashMap;

import me.zallefen.go.model.HttpRespServer;
import me.zallefen.go.model.ServerData;

public class ServerManager
{
    private static ServerManager instance;
    private Context context;
    
    public boolean loaded;
    public HashMap<Integer, ServerData> servers;
    public int serverCount;
    public int defaultServer;
    public int encryption;
   
    /**
     * Only the first call's context is stored; later calls return the existing instance.
     */
    public static ServerManager getInstance(Context context)
    {
        if (instance == null) {
            instance = new ServerManager(context);
        }
        
        return instance;
    }
    
    public static ServerManager getInstance()
    {    
        return instance;
    }
    
    protected ServerManager(Context context)
    {	
        this.context = context;
    }
    
    public void reset()
    {
        this.servers = new HashMap<Integer, ServerData>();
        this.serverCount = 0;
        this.defaultServer = 0;
        this.encryption = 0;
        this.loaded = false;
    }
    
    public boolean loadServers(String response) {
        // An empty response is rejected before any parsing.
        if("".equals(response)) {
            return false;
        }
        
        com.google.gson.Gson gson = new com.google.gson.Gson();
        HttpRespServer serverResponse;
        
        try
        {
            serverResponse = gson.fromJson(response, HttpRespServer.class);
        }
        catch (Exception ex)
        {
            return false;
        }
        
        // reset() has to be called before servers can be loaded
        if(this.servers == null)
        {
            return false;
        }
        
        // These two values are overwritten even when no server list follows, so a call that
        // returns false can still change them.
        this.defaultServer = serverResponse.default_server;
        this.encryption = serverResponse.enc;
        
        if(serverResponse.server_infos != null)
        {
            // Entries are added to those already in the map, a repeated server_id replaces the
            // earlier entry, and serverCount is not updated here.
            for(int j = 0; j < serverResponse.server_infos.length; ++j)
            {
                this.servers.put(serverResponse.server_infos[j].server_id, serverResponse.server_infos[j]);
            }
            
            this.loaded = true;
            
            return true;
        }        
        
        return false;
    }

}
