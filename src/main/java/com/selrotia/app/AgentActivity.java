package com.selrotia.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrotia.adb.AdbConnection;
import com.selrotia.adb.AdbKey;
import com.selrotia.adb.AdbMdns;
import com.selrotia.adb.AdbPairing;
import com.selrotia.daemon.DaemonConfig;
import com.selrotia.protocol.ShellCommand;
import com.selrotia.tools.Json;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The app's start and the target of every notification: signs the phone in, turns access on and
 * off, pairs wireless debugging and starts the helper, and manages connections and the account.
 * Plain views built in code; network and ADB calls run off the UI thread and report in the status
 * line.
 */
public final class AgentActivity extends Activity {
    private static final String SERVICE = "https://relay.service.example";

    private interface Task { String run() throws Exception; }

    private LinearLayout root;
    private TextView status;
    private AgentConfig config;
    private AccountClient client;
    private AccountClient.Account account;
    private AccountClient.Methods methods;
    private AdbMdns mdns;
    /** The open add ticket and invitation; their pollers stop once these change. */
    private volatile String addTicket, invitationCode;
    private String approvalCode, approvalText;
    /** What the fields held, kept across re-renders, keyed by section, row and hint. */
    private final Map<String, String> typed = new HashMap<>();
    private String section;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        status = new TextView(this);
        config = AgentConfig.load(this);
        AgentRequests.start(this);
        if (config.accessEnabled) startForegroundService(new Intent(this, AgentService.class));
        if (PhoneSignIn.pending(this)) {
            status.setText("Finishing setup…");
            PhoneSignIn.resume(this, signedIn());
        }
    }

    @Override protected void onStart() {
        super.onStart();
        mdns = new AdbMdns(this, new AdbMdns.Listener() {
            @Override public void onPairingService(String host, int port) { found(null, port); }
            @Override public void onConnectService(String host, int port) { found(port, null); }
            @Override public void onLost(String type) { }
        });
        mdns.start();
    }

    /** Renders on coming back to the front or on a new intent, so a waiting update shows. */
    @Override protected void onResume() {
        super.onResume();
        render();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        render();
    }

    @Override protected void onStop() {
        mdns.stop();
        super.onStop();
    }

    private void found(Integer connectPort, Integer pairPort) {
        AgentConfig.saveAdbState(this, connectPort, pairPort, null);
        runOnUiThread(this::render);
    }

    /** Rebuilds every section from the saved config and the last account reads. */
    private void render() {
        config = AgentConfig.load(this);
        for (int index = 0; index < root.getChildCount(); index++)
            if (root.getChildAt(index) instanceof EditText field) typed.put((String) field.getTag(), field.getText().toString());
        root.removeAllViews();
        root.addView(status);
        if (!config.hasAssistant()) signInSection();
        accessSection();
        adbSection();
        if (config.hasAssistant()) {
            connectionsSection();
            accountSection();
        }
        AccountClient.Update update = AgentRequests.pendingUpdate(this);
        if (update != null) {
            heading("Update");
            text("Version " + update.versionName + " is ready.");
            button("Update", () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.url))));
        }
    }

    private void signInSection() {
        heading("Sign in");
        text("Use a connection code from another phone, or create an account.");
        button("Sign in with passkey", () -> PhoneSignIn.start(this, false, signedIn()));
        button("Create account", () -> PhoneSignIn.start(this, true, signedIn()));
        EditText email = field("Email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        button("Send code", () -> PhoneSignIn.emailStart(this, email.getText().toString().trim(), new PhoneSignIn.Sent() {
            @Override public void sent() { show("Code sent. Check your email."); }
            @Override public void failed(String message) { show(message); }
        }));
        EditText code = field("Email code", InputType.TYPE_CLASS_NUMBER);
        button("Verify", () -> PhoneSignIn.emailVerify(this, email.getText().toString().trim(),
                code.getText().toString().trim(), signedIn()));
        EditText recovery = field("Recovery code", InputType.TYPE_CLASS_TEXT);
        button("Use recovery code", () -> PhoneSignIn.recovery(this, recovery.getText().toString().trim(), signedIn()));
        EditText connection = field("Connection code", InputType.TYPE_CLASS_NUMBER);
        button("Connect", () -> background("Connecting…", () -> {
            RelayLinker.Result result = RelayLinker.connect(SERVICE, connection.getText().toString(), config.relayUrl,
                    config.deviceToken, Build.MODEL, Build.VERSION.SDK_INT, RelayLinker.HTTP);
            AgentConfig saved = AgentConfig.load(this);
            saved.relayUrl = result.relay;
            saved.deviceToken = result.token;
            saved.deviceName = result.name == null ? "" : result.name;
            saved.deviceId = result.deviceId == null ? "" : result.deviceId;
            saved.upsertLink(result.agentId, result.linkKey);
            saved.save(this);
            return "Connected as " + saved.deviceName + ".";
        }));
    }

    private PhoneSignIn.Callback signedIn() {
        return new PhoneSignIn.Callback() {
            @Override public void ready(RelayLinker.Result result) {
                runOnUiThread(() -> {
                    status.setText("Signed in as " + (result.name == null ? "this phone" : result.name) + ".");
                    render();
                });
            }
            @Override public void failed(String message) { show(message); }
        };
    }

    private void accessSection() {
        heading("Access");
        text(config.accessEnabled ? "Assistants you allowed can use this phone." : "Access is paused.");
        button(config.accessEnabled ? "Pause access" : "Resume access", () -> {
            boolean enable = !config.accessEnabled;
            AgentConfig.setAccessEnabled(this, enable);
            Intent service = new Intent(this, AgentService.class);
            if (enable) startForegroundService(service);
            else stopService(service);
            render();
        });
        if (!LocationProvider.allowed(this)) button("Allow location", () -> requestPermissions(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1));
        EditText port = field("Helper port", InputType.TYPE_CLASS_NUMBER);
        port.setText(String.valueOf(config.daemonPort));
        button("Save port", () -> {
            AgentConfig.savePort(this, AgentConfig.parsePort(port.getText().toString(), config.daemonPort));
            status.setText("Helper port is " + AgentConfig.load(this).daemonPort + ".");
            render();
        });
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Background location is asked for only after fine or coarse location is granted.
        if (requestCode == 1 && (LocationProvider.granted(this, Manifest.permission.ACCESS_FINE_LOCATION)
                || LocationProvider.granted(this, Manifest.permission.ACCESS_COARSE_LOCATION)))
            requestPermissions(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2);
        render();
    }

    private void adbSection() {
        heading("Wireless debugging");
        text("Pairing port: " + (config.lastPairPort > 0 ? config.lastPairPort : "not found")
                + " · Connect port: " + (config.lastConnectPort > 0 ? config.lastConnectPort : "not found")
                + (config.paired ? " · Paired" : ""));
        EditText code = field("Pairing code", InputType.TYPE_CLASS_NUMBER);
        button("Pair", () -> background("Pairing…", () -> {
            AdbPairing.pair("127.0.0.1", AgentConfig.load(this).lastPairPort, code.getText().toString().trim(), adbKey(), 15_000);
            AgentConfig.saveAdbState(this, null, null, true);
            return "Paired with wireless debugging.";
        }, AgentActivity::adbFailure));
        button("Start helper", () -> background("Starting the helper…", () -> {
            AgentConfig current = AgentConfig.load(this);
            File script = StartScripts.write(this, current);
            if (script == null) throw new IllegalStateException("The start script could not be written.");
            try (AdbConnection connection = AdbConnection.connect("127.0.0.1", current.lastConnectPort, adbKey(), 15_000)) {
                return connection.shellDetached("sh " + ShellCommand.quote(script.getAbsolutePath()), 15_000).trim();
            }
        }, AgentActivity::adbFailure));
    }

    /** What the ADB code itself says about its failure. */
    private static String adbFailure(Exception failed) {
        return failed.getMessage() == null ? failed.toString() : failed.getMessage();
    }

    private AdbKey adbKey() throws java.io.IOException {
        return AdbKey.loadOrCreate(new File(getFilesDir(), "adb"), "backstage");
    }

    private void connectionsSection() {
        heading("Connections");
        for (DaemonConfig.Link link : config.links) {
            text(AgentConfig.connectionName(this, link.agentId));
            EditText name = field("New name", InputType.TYPE_CLASS_TEXT, link.agentId);
            button("Rename", () -> {
                try {
                    AgentConfig.renameConnection(this, link.agentId, name.getText().toString());
                    status.setText("");
                    render();
                } catch (RuntimeException invalid) {
                    status.setText(invalid.getMessage());
                }
            });
            button("Forget", () -> {
                AgentConfig saved = AgentConfig.load(this);
                saved.forgetLink(link.agentId);
                saved.save(this);
                status.setText("");
                render();
            });
        }
    }

    private void accountSection() {
        heading("Account");
        button("Refresh account", () -> background("Loading…", () -> {
            account = client().account();
            return "Account loaded.";
        }));
        if (account != null) {
            for (AccountClient.Device device : account.devices) {
                text(device.name + (device.thisDevice ? " (this phone)" : "") + (device.online ? " · online" : ""));
                EditText name = field("New device name", InputType.TYPE_CLASS_TEXT, device.id);
                button("Rename device", () -> call("Renaming…", () -> client().rename(device.id, name.getText().toString().trim())));
                button("Remove device", () -> call("Removing…", () -> client().removeDevice(device.id)));
            }
            for (AccountClient.Assistant assistant : account.assistants) {
                text(assistant.name + (assistant.paused ? " · paused" : "") + (assistant.all() ? " · all devices" : " · some devices")
                        + (assistant.screens > 0 ? " · working" : ""));
                button(assistant.paused ? "Resume" : "Pause", () -> call("Saving…", () -> client().setPaused(assistant.id, !assistant.paused)));
                button("Stop work", () -> background("Stopping…", () -> {
                    String stopped = "Stopped " + client().stopWork(assistant.id) + " tasks.";
                    account = client().account();
                    return stopped;
                }));
                button("All devices", () -> call("Saving…", () -> client().setAccess(assistant.id, true, null)));
                button("This device", () -> call("Saving…", () -> client().setAccess(assistant.id, false, List.of(config.deviceId))));
                button("Remove assistant", () -> call("Removing…", () -> client().removeAssistant(assistant.id)));
            }
        }
        EditText deviceName = field("New device name", InputType.TYPE_CLASS_TEXT);
        button("Add device", () -> background("Adding…", () -> {
            Map<String, Object> add = client().addDevice(deviceName.getText().toString().trim());
            addTicket = Json.string(add, "ticket");
            new Thread(this::pollAdd, "backstage-add").start();
            return "On the new device, enter the connection code " + Json.string(add, "code") + ".";
        }));
        if (addTicket != null) button("Cancel adding", () -> {
            String ticket = addTicket;
            addTicket = null;
            background("Cancelling…", () -> {
                client().cancelAdd(ticket);
                return "Adding cancelled.";
            });
        });
        button("Connect an assistant", () -> background("Inviting…", () -> {
            invitationCode = Json.string(client().invitation(), "code");
            new Thread(this::pollInvitation, "backstage-invite").start();
            return "Give the assistant this code: " + invitationCode;
        }));
        if (approvalCode != null) {
            text(approvalText);
            button("Approve", () -> decide(true));
            button("Deny", () -> decide(false));
        }
        if (invitationCode != null) button("Cancel invitation", () -> {
            String code = invitationCode;
            invitationCode = null;
            approvalCode = null;
            call("Cancelling…", () -> client().cancelInvitation(code));
        });
        methodsSection();
    }

    private void methodsSection() {
        heading("Sign-in methods");
        button("Load sign-in methods", () -> background("Loading…", () -> {
            methods = client().methods();
            return "Sign-in methods loaded.";
        }));
        if (methods != null) {
            text("Email: " + (methods.email.isEmpty() ? "none" : methods.email) + " · Recovery codes left: " + methods.recoveryLeft);
            for (String[] passkey : methods.passkeys) {
                text(passkey[1]);
                button("Remove passkey", () -> call("Removing…", () -> client().removePasskey(passkey[0])));
            }
            if (!methods.email.isEmpty()) button("Remove email", () -> call("Removing…", () -> client().emailRemove()));
        }
        EditText email = field("New email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        button("Send email code", () -> call("Sending…", () -> client().emailStart(email.getText().toString().trim())));
        EditText code = field("Email code", InputType.TYPE_CLASS_NUMBER);
        button("Verify email", () -> call("Verifying…", () -> client().emailVerify(email.getText().toString().trim(),
                code.getText().toString().trim())));
        button("New recovery codes", () -> background("Creating…", () -> {
            String codes = "Keep these codes safe: " + String.join(" ", client().newRecoveryCodes());
            if (methods != null) methods = client().methods();
            return codes;
        }));
    }

    /** Polls the add ticket until the new device joins, the code expires or adding is cancelled. */
    private void pollAdd() {
        String ticket = addTicket;
        try {
            String device = null;
            while (ticket.equals(addTicket) && device == null) device = client().pollAdd(ticket);
            if (device != null) {
                account = client().account();
                show("The new device joined.");
            }
        } catch (Exception failed) {
            show(AccountClient.explain(failed));
        } finally {
            if (ticket.equals(addTicket)) addTicket = null;
            runOnUiThread(this::render);
        }
    }

    /** Polls the invitation until an assistant redeems it, then asks for approval. */
    private void pollInvitation() {
        String code = invitationCode;
        try {
            while (code.equals(invitationCode)) {
                Map<String, Object> state = client().invitationStatus(code);
                if ("approval".equals(state.get("status"))) {
                    approvalCode = Json.string(state, "approval");
                    AccountClient.Approval approval = client().preview(approvalCode);
                    InvitationNotifier.showApproval(this, approval.clientName);
                    approvalText = approval.clientName + (approval.clientOrigin.isEmpty() ? "" : " (" + approval.clientOrigin + ")")
                            + " wants access. Check that it shows " + Json.string(state, "check") + ".";
                    runOnUiThread(this::render);
                    return;
                }
                if (!"waiting".equals(state.get("status"))) {
                    show("The invitation " + state.get("status") + ".");
                    return;
                }
                Thread.sleep(2_000);
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        } catch (Exception failed) {
            show(AccountClient.explain(failed));
        }
    }

    /** The account client, signed in with this phone's links. */
    private synchronized AccountClient client() throws java.io.IOException {
        if (client == null) client = new AccountClient(config.relayUrl);
        client.signIn(AgentConfig.load(this).links);
        return client;
    }

    private interface Call { void run() throws Exception; }

    /** An account call whose success reloads the account and the sign-in methods. */
    private void call(String busy, Call work) {
        background(busy, () -> {
            work.run();
            account = client().account();
            if (methods != null) methods = client().methods();
            return "Done.";
        });
    }

    /** Approves or denies the waiting assistant, which ends the invitation. */
    private void decide(boolean approve) {
        String code = approvalCode;
        approvalCode = null;
        invitationCode = null;
        InvitationNotifier.cancel(this);
        call(approve ? "Approving…" : "Denying…", () -> {
            if (approve) client().approve(code, true, null);
            else client().deny(code);
        });
    }

    private void background(String busy, Task task) { background(busy, task, AccountClient::explain); }

    /** Runs the task off the UI thread; its result, or the explained failure, goes in the status line. */
    private void background(String busy, Task task, Function<Exception, String> explain) {
        status.setText(busy);
        new Thread(() -> {
            String message;
            try {
                message = task.run();
            } catch (Exception failed) {
                message = failed instanceof IllegalArgumentException || failed instanceof IllegalStateException
                        ? failed.getMessage() : explain.apply(failed);
            }
            String shown = message;
            runOnUiThread(() -> {
                render();
                status.setText(shown);
            });
        }, "backstage-ui").start();
    }

    private void show(String message) { runOnUiThread(() -> status.setText(message)); }

    private void heading(String title) {
        section = title;
        TextView view = text(title);
        view.setTextSize(20);
        view.setPadding(0, 32, 0, 8);
    }

    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        root.addView(view);
        return view;
    }

    private EditText field(String hint, int type) { return field(hint, type, ""); }

    /** A field that keeps what was typed in it across re-renders, under its section, row and hint. */
    private EditText field(String hint, int type, String row) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setInputType(type);
        String key = section + "/" + row + "/" + hint;
        view.setTag(key);
        view.setText(typed.getOrDefault(key, ""));
        root.addView(view);
        return view;
    }

    private Button button(String label, Runnable action) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener((View clicked) -> action.run());
        root.addView(view);
        return view;
    }
}
