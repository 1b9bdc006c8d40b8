package com.selrotia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** The app's start: sets the watchers going and shows the phone's state. */
public final class AgentActivity extends Activity {
    private TextView status;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AgentConfig config = AgentConfig.load(this);
        AgentRequests.start(this);
        if (config.accessEnabled) startForegroundService(new Intent(this, AgentService.class));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        status.setText(config.hasAssistant() ? "Signed in as " + config.deviceName : "Not signed in");
        root.addView(status);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }
}
