/*
 * Collects failure context through ErrorReportBuilder: ad unit, placement, fetch and campaign ids,
 * URL, location, certificate and the throwable. sendInBackground checks the send conditions and a
 * static cap, then starts a thread that runs sendReport. sendReport fills the JSON payload and
 * hands it, with ad unit, placement and fetch id, to EventReporter.reportError. The payload is
 * filled in sendReport, so sending the same report twice writes into the same object.
 */
package rm.com.android.sdk.util;

import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.a.a.report.EventReporter;

public class ErrorReport {


    /**
     * With org.json, put with a null value removes the key, so unset fields are left out of the
     * payload.
     */
    private JSONObject payload = new JSONObject();
    private Rm.AdUnit adUnit;
    private String placementId;
    private String fetchId;
    private Throwable error;
    private String campaignId;
    private String url;
    private String location;
    private String extra;
    private X509Certificate certificate;

    private final String tag = "rmBugTracker";

    public ErrorReport(ErrorReportBuilder builder) {

        adUnit = builder.adUnit;
        placementId = builder.placementId;
        fetchId = builder.fetchId;
        error = builder.error;
        campaignId = builder.campaignId;
        url = builder.url;
        location = builder.location;
        extra = builder.extra;
        certificate = builder.certificate;
    }

    /**
     * Static, so the count is shared by all reports in the process and never resets.
     */
    private static int reportCount = 0;

    public void sendInBackground() {

        // Skips a report with no throwable, when remote config turns error notices off, or once
        // five sends have started; for example, the sixth call returns at once.
        if (error == null || reportCount >= 5 || !RemoteConfig.notifyErrors)
            return;

        Thread thread = new Thread() {
            @Override
            public void run() {
                sendReport();
            }
        };

        thread.start();
        // Counts threads started, not sends that succeeded.
        reportCount ++;
    }

    private void sendReport() {

            // Each field sits in its own try, so one failed put does not stop the rest.
            try {
                payload.put("certificate", certificate);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                payload.put("location", location);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                payload.put("campaignId", campaignId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                payload.put("url", url);

                Throwable tempError = error;

                // Walks the cause chain, and each level overwrites file, lineNumber, method, error
                // and stackTrace. For A caused by B, the payload ends with B's top frame and B's
                // frames; a throwable with no frames replaces only stackTrace, with an empty
                // string.
                while (tempError != null) {
                    try {
                        StackTraceElement[] traces = tempError.getStackTrace();
                        boolean isFirst = true;
                        String stack = "";
                        for (StackTraceElement traceElement : traces) {

                            if (isFirst) {
                                payload.put("file", traceElement.getFileName() == null ? "Unknown" : traceElement.getFileName());
                                payload.put("lineNumber", String.valueOf(traceElement.getLineNumber()));
                                payload.put("method", traceElement.getClassName() + "." + traceElement.getMethodName());
                                payload.put("error", tempError);
                                isFirst = false;
                            }


                            try {
                                // Frames are joined into one string with a space before each
                                // frame.
                                stack += " " + traceElement.toString() + "";
                            } catch (Throwable th) {
                            }

                        }


                        payload.put("stackTrace", stack);
                        // The cause is advanced once per throwable, after all its frames.
                        tempError = tempError.getCause();
                    } catch (Throwable th) {
                        // Stops walking the chain, but what was gathered is still sent below.
                        th.printStackTrace();
                        break;
                    }
                }

                new EventReporter().reportError(adUnit, placementId, fetchId, payload);

            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public static class ErrorReportBuilder {

        private Rm.AdUnit adUnit;
        private String placementId;
        private String fetchId;
        private String campaignId;
        private String url;
        private String extra;
        private String location;
        private Throwable error;
        private X509Certificate certificate;

        /**
         * The throwable is fixed at construction; if it is null, sendInBackground does nothing.
         */
        public ErrorReportBuilder(Throwable throwable) {
            error = throwable;
        }

        public ErrorReportBuilder setAdUnit(Rm.AdUnit adUnit) {
            this.adUnit = adUnit;
            return this;
        }

        public ErrorReportBuilder setPlacementId(String placementId) {
            this.placementId = placementId;
            return this;
        }

        public ErrorReportBuilder setFetchId(String fetchId) {
            this.fetchId = fetchId;
            return this;
        }

        public ErrorReportBuilder setCampaignId(String campaignId) {
            this.campaignId = campaignId;
            return this;
        }

        public ErrorReportBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public ErrorReportBuilder setLocation(String location) {
            this.location = location;
            return this;
        }

        public ErrorReportBuilder setCertificate(X509Certificate certificate) {
            this.certificate = certificate;
            return this;
        }

        public ErrorReport build() {
            return new ErrorReport(this);
        }
    }
}
