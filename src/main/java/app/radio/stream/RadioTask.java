/*
 * Runnable steps of the radio connection, each tagged with the connection generation it was
 * created for. The ICE server fetch parses the server list and posts it to the main handler as a
 * RadioEvent. On any failure it posts a retry task there instead. Retry tasks act only if the
 * service's generation still matches and the service is started, so tasks from an abandoned
 * attempt do nothing.
 */
package app.radio.stream;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import livekit.org.webrtc.PeerConnection;

import one.kessel.kmcomm.radio.RadioService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * taskType 0 fetches ICE servers, 1 and 2 retry while still current, and any other type sends an
 * offer. generation is the one the task was created for.
 */
public final class RadioTask implements Runnable{

    public final int taskType;
    public final RadioService service;
    public final int generation;

    public RadioTask(RadioService radioService, int generation, int taskType) {
        this.taskType = taskType;
        this.service = radioService;
        this.generation = generation;
    }

    /**
     * Both constructors store the same three fields; only the parameter order differs.
     */
    public RadioTask(int generation, RadioService service, int taskType) {
        this.taskType = taskType;
        this.generation = generation;
        this.service = service;
    }


    @Override
    public final void run() {
        switch (taskType) {
            case 0: {
                RadioService radioService = this.service;
                int localGeneration = this.generation;
                Handler handler = radioService.mainHandler;
                try {
                    // Only the response body is used, taken from the first element of the returned
                    // pair.
                    String jsonString = RadioService.sendHttpRequest("https://radio.example/api/radio/ice").first;
                    JSONArray servers = new JSONObject(jsonString).getJSONArray("iceServers");
                    List<PeerConnection.IceServer> iceServers = new ArrayList<>();
                    for (int i = 0; i < servers.length(); ++i) {
                        JSONObject ice = servers.getJSONObject(i);
                        // Each entry's urls may be a JSON array or a single string; optJSONArray
                        // returns null for the string form, which is then wrapped as a one-element
                        // list.
                        JSONArray urls = ice.optJSONArray("urls");
                        List<String> urlList;
                        if (urls != null) {
                            urlList = new ArrayList<>();
                            for (int urlIndex = 0; urlIndex < urls.length(); ++urlIndex) {
                                urlList.add(urls.getString(urlIndex));
                            }
                        } else {
                            urlList = Collections.singletonList(ice.getString("urls"));
                        }
                        PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(urlList);
                        // optString yields an empty string when username or credential is missing,
                        // so servers without credentials still build.
                        builder.setUsername(ice.optString("username"));
                        builder.setPassword(ice.optString("credential"));
                        iceServers.add(builder.createIceServer());
                    }
                    // The list is posted rather than applied here, so the service handles it on
                    // the main handler's thread, along with the generation used for staleness
                    // checks.
                    handler.post(new RadioEvent(localGeneration, radioService, iceServers, 0));
                }
                catch (Exception ignored) {
                    // Any network or parse failure, including a missing iceServers key, falls back
                    // to the retry task.
                    handler.post(new RadioTask(localGeneration, radioService, 1));
                }
                return;
            }

            case 1: {
                RadioService radioService = this.service;
                int localGeneration = this.generation;
                if (localGeneration == radioService.generation && radioService.started) {
                    radioService.scheduleRetry();
                }
                return;
            }

            case 2:
                RadioService radioService = this.service;
                int localGeneration = this.generation;
                if (localGeneration == radioService.generation && radioService.started) {
                    radioService.scheduleRetry();
                }
                return;

            default: {
                RadioService.sendOfferIfReady(this.service, this.generation);
            }
        }
    }
}
