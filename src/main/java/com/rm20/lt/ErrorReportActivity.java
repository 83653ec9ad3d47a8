/*
 * Shows a crash-report screen that sends the exception and log it was started with to the server's
 * /reporterror endpoint as soon as it opens, then lets the user add a description and send again.
 * A single inner fetcher holds the report object between the two submissions. Its status field
 * separates the automatic first send, which leaves the screen open, from the user's send, after
 * which a successful reply closes the activity. The send button and message box are disabled while
 * the user's request runs and are re-enabled in onDone.
 */
package com.rm20.lt;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.rm20.lt.fetch.Fetcher;
import com.rm20.lt.interop.TErrorReport;
import com.toson.londontransportfree.R;

import java.io.UnsupportedEncodingException;

public class ErrorReportActivity extends AppCompatActivity {

    private class ReportSubmitter extends Fetcher<TErrorReport> {
        /**
         * Starts at 0, so the automatic send from onCreate never finishes the activity; the click
         * handler sets it to 1.
         */
        public int status;
        public TErrorReport report;

        public ReportSubmitter() {
            super(TErrorReport.class, "/reporterror", null, true, false);
        }

        /**
         * What to do when a request is successfully completed.
         */
        @Override
        public void onSuccess(TErrorReport value) {
            // The server's reply replaces the local report, so a click after this edits and
            // resends the returned object rather than the one built in onCreate.
            this.report = value;
            Logger.resetLog();
            if (this.status == 1) {
                ErrorReportActivity.this.finish();
            }
        }

        /**
         * Encode what to send as the body of this fetcher.
         */
        @Override
        public byte[] encodeBody(String encoding) {
            byte[] body = null;
            try {
                // With no report yet the body stays null.
                if (this.report != null) {
                    body = AppUtils.gson.toJson(this.report).getBytes(encoding);
                }
                return body;
            } catch (UnsupportedEncodingException e) {
                // The checked encoding exception escapes this undeclared method through rethrow;
                // writing throw in front only tells the compiler this path ends here.
                throw rethrow(e);
            }
        }

        @Override
        public void onDone() {
            try {
                ErrorReportActivity.this.sendButton.setEnabled(true);
                ErrorReportActivity.this.messageInput.setEnabled(true);
            } catch (Exception e) {
            }
        }

        @Override
        public void onFetchFailed() {
            Snackbar.make(ErrorReportActivity.this.findViewById(R.id.base), "Submission failed", Snackbar.LENGTH_LONG).show();
        }

        @Override
        public String contentEncoding() {
            return "gzip";
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // T is inferred as RuntimeException at the call site, so the unchecked cast passes and
            // the original checked exception is thrown unchanged.
            throw (T) thrown;
        }
    }

    EditText messageInput;
    ErrorReportActivity.ReportSubmitter reporter = new ErrorReportActivity.ReportSubmitter();
    Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logDebug("Starting crash handler");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_errorreport);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setSubtitle("v20.101.1507");
        this.messageInput = findViewById(R.id.etMessage);
        this.sendButton = findViewById(R.id.bSend);
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ErrorReportActivity.this.sendButton.setEnabled(false);
                ErrorReportActivity.this.messageInput.setEnabled(false);
                ErrorReportActivity.this.reporter.status = 1;
                // The report is already set here because onCreate assigns it before any click can
                // be handled.
                ErrorReportActivity.this.reporter.report.description = ErrorReportActivity.this.messageInput.getText().toString();
                ErrorReportActivity.this.reporter.fetch();
            }
        });
        Bundle extras = getIntent().getExtras();
        Throwable ex = null;
        if (extras != null && extras.containsKey("ex")) {
            ex = (Throwable) extras.getSerializable("ex");
        }
        // Missing extras give a null exception and placeholder log text instead of failing.
        String log = (extras == null || !extras.containsKey("log")) ? "Log unavailable" : extras.getString("log");
        this.reporter.armSnack(findViewById(android.R.id.content));
        this.reporter.report = new TErrorReport(ex, log);
        this.reporter.fetch();
    }
}
