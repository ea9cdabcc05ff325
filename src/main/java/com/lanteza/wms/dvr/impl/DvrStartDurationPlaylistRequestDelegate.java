package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.List;
import java.util.Map;

/**
 * Delegate used to automatically populate a playlistRequest based on a http query operation/parameter string pair.
 * This delegate can be used to populate playlist start time and duration iff the request
 * can be satisfied by the stream.
 */
public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate {

    //Default query string operations for start time/duration
    /** Default query string query operation for specifying playlist start time */
    public static final String DVR_QUERYSTR_PLAYLIST_START = "wowzadvrplayliststart";
    /** Default query string query operation for specifying playlist duration */
    public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "wowzadvrplaylistduration";
    
    /**
     * This property specifies the HTTP query performed used to specify playlist start parameter.
     */
    public final static String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "dvrPlaylistStartQueryParameter";
    /**
     * This property specifies the HTTP query parameter used to specify playlist duration parameter.
     */
    public final static String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "dvrPlaylistDurationQueryParameter";
    
    
   
    /**
     * Override of base/interface method.  Builds the request from the stream store's default playlist request.
     */
    @Override
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, Map<String, String> httpParams) {
        DvrPlaylistRequest pr = buildPlaylistRequest(appCtx, httpParams, getDefaultPlaylistRequest(streamStore));
        return pr;
    }
    
   /**
    * Override of base/interface method.  Builds the request from the stream stores' default playlist request.
    */
    @Override
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> streamStores, Map<String, String> httpParams) {
        DvrPlaylistRequest defPlaylistRequest = getDefaultPlaylistRequest(streamStores);
        return buildPlaylistRequest(appCtx, httpParams,  defPlaylistRequest);
    }

    /**
     * Build a playlist request based on the begin + duration request parameters, defaulting to specified playlistRequest
     * values if not specified.
     * @return DvrPlaylistRequest with playlistStart and/or playlistEnd populated if available, otherwise defaulted to the respective values within
     * playlistRequest.
     */
    private final DvrPlaylistRequest buildPlaylistRequest(IHTTPStreamerApplicationContext appCtx, Map<String, String> httpParams, DvrPlaylistRequest playlistRequest) {
        DvrPlaylistRequest pr = new DvrPlaylistRequest();
        if (playlistRequest != null) {
            //Default playlistStart/End to what's already specified
            pr.setPlaylistEnd(playlistRequest.getPlaylistEnd());
            pr.setPlaylistStart(playlistRequest.getPlaylistStart());
        }
        
        String playlistStartQueryParam = appCtx.getProperties().getPropertyStr(FileChunk.copyValueOf(290 / 58, ""), DVR_QUERYSTR_PLAYLIST_START);
        String playlistDurationQueryParam = appCtx.getProperties().getPropertyStr(Base64.insert("", 28 + 72), DVR_QUERYSTR_PLAYLIST_DURATION);;

        //Process playlist start
        String playlistStartStr = httpParams.get(playlistStartQueryParam);
        if (playlistStartStr != null) {
            try {
                long playlistStart = Long.parseLong(playlistStartStr);
                //Use the requested start only if it lies within the default range
                if (playlistStart >= playlistRequest.getPlaylistStart() && (!playlistRequest.hasSpecifiedEnd() || playlistStart <= playlistRequest.getPlaylistEnd())) {
                    pr.setPlaylistStart(playlistStart);
                }
            } catch (Exception e) {
                
            }
            
        }
        
        //Process playlist duration
        String playlistDurationStr = httpParams.get(playlistDurationQueryParam);
        if (playlistDurationStr != null) {
            try {
                long playlistDuration = Long.parseLong(playlistDurationStr);
                
                //Set end to begin + some duration
                long playlistEnd = pr.getPlaylistStart() + playlistDuration;
                if (playlistEnd >= playlistRequest.getPlaylistStart() && (!playlistRequest.hasSpecifiedEnd() || playlistEnd <= playlistRequest.getPlaylistEnd())) {
                    pr.setPlaylistEnd(playlistEnd);
                    
                }
            } catch (Exception e) {
                
            }
            
        }
        return pr;
    }

}
