/*
 * Runnable service jobs selected by task type: stopping the service executor, firing a scheduled
 * reconnect, fetching the listener count, or sending an HTTP DELETE to a URL. For the DELETE job
 * the target is the URL string, and the other three types need a RadioService target.
 */
package app.radio.stream;

import app.result.Failure;

import one.kessel.kmcomm.radio.RadioService;

import org.json.JSONObject;

public final class ServiceTask implements Runnable{

    public final int taskType;
    public final Object target;

    public ServiceTask(RadioService radioService, int taskType) {
        this.taskType = taskType;
        this.target = radioService;
    }

    public ServiceTask(Object source, Object target, int taskType) {
        this.taskType = taskType;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0: {
                RadioService radioService = (RadioService) this.target;
                radioService.executor.shutdown();
                return;
            }
            case 1: {
                RadioService radioService = (RadioService) this.target;

                // Clearing retryTask first marks the scheduled retry as used up before the new
                // connection attempt starts.
                radioService.retryTask = null;
                radioService.startConnecting();
                return;
            }

            case 2: {
                RadioService radioService = (RadioService) this.target;
                Object result;
                try {
                    JSONObject json = new JSONObject(RadioService.sendHttpRequest("https://radio.example/api/radio/status").first);
                    // A missing listeners field counts as 0; any request or parse failure becomes
                    // a Failure and is passed on as a null count.
                    result = Integer.valueOf(json.optInt("listeners", 0));
                } catch (Throwable e) {
                    result = new Failure(e);
                }

                Integer listenerCount = result instanceof Failure ? null : (Integer) result;
                radioService.mainHandler.post(new ReconnectTask(radioService, listenerCount));
                return;
            }
            default: {
                String url = (String) this.target;
                try {
                    RadioService.sendHttpRequest(url, "DELETE");
                } catch (Throwable ignored) {
                }
                return;
            }

        }
    }
}
