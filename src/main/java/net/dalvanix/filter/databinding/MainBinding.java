/*
 * Wraps the activity_main layout so callers reach each of its views through a final field instead
 * of looking them up by id. inflate builds the view tree and passes its root to the private
 * constructor, which resolves every id once and keeps the result. The fields are grouped by the
 * screen that holds them.
 */
package net.dalvanix.filter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import net.dalvanix.filter.R;

/**
 * The views of MainActivity's layout (res/layout/activity_main.xml), one field a view. The four
 * screens of UiScreen are wizardScreen, setupScreen, panelScreen and webScreen.
 */
public final class MainBinding {
    /**
     * The top of the inflated tree; inflate attaches it to no parent, so the caller has to place
     * it in a window, for example as the content view.
     */
    public final View root;
    public final View wizardScreen;
    public final View setupScreen;
    public final View panelScreen;
    public final View webScreen;

    // wizard: the device profile form and a join link typed in by hand
    public final TextInputLayout nameLayout;
    public final TextInputEditText nameInput;
    public final RadioGroup kindGroup;
    public final CheckBox allowUninstallCheck;
    public final Button saveButton;
    public final EditText portalTokenInput;
    public final Button linkButton;

    // setup
    public final TextView setupStepsText;
    public final Button stepButton;
    public final Button skipButton;

    // panel
    public final TextView stateText;
    public final TextView statusText;
    public final Button connectButton;
    public final Button syncButton;
    public final Button statusButton;
    public final Button portalButton;
    public final Button scanButton;
    public final Button certButton;
    public final Button protectButton;
    public final Button restartSetupButton;
    public final Button forgetButton;

    // web
    public final Button webReloadButton;
    public final Button webPanelButton;
    public final WebView webView;

    /**
     * Each findViewById searches the subtree under root and returns null for an id it does not
     * find, so a field whose id is missing from the layout stays null and fails only where it is
     * used. A view whose type differs from its field's type throws ClassCastException here, at
     * construction.
     */
    private MainBinding(View root) {
        this.root = root;
        wizardScreen = root.findViewById(R.id.wizard_screen);
        setupScreen = root.findViewById(R.id.setup_screen);
        panelScreen = root.findViewById(R.id.panel_screen);
        webScreen = root.findViewById(R.id.web_screen);
        nameLayout = root.findViewById(R.id.name_layout);
        nameInput = root.findViewById(R.id.name_input);
        kindGroup = root.findViewById(R.id.kind_group);
        allowUninstallCheck = root.findViewById(R.id.allow_uninstall_check);
        saveButton = root.findViewById(R.id.save_button);
        // Typed as a plain EditText, unlike nameInput, so the layout must use a widget of that
        // type or a subclass.
        portalTokenInput = root.findViewById(R.id.portal_token_input);
        linkButton = root.findViewById(R.id.link_button);
        setupStepsText = root.findViewById(R.id.setup_steps_text);
        stepButton = root.findViewById(R.id.step_button);
        skipButton = root.findViewById(R.id.skip_button);
        stateText = root.findViewById(R.id.state_text);
        statusText = root.findViewById(R.id.status_text);
        connectButton = root.findViewById(R.id.connect_button);
        syncButton = root.findViewById(R.id.sync_button);
        statusButton = root.findViewById(R.id.status_button);
        portalButton = root.findViewById(R.id.portal_button);
        scanButton = root.findViewById(R.id.scan_button);
        certButton = root.findViewById(R.id.cert_button);
        protectButton = root.findViewById(R.id.protect_button);
        restartSetupButton = root.findViewById(R.id.restart_setup_button);
        forgetButton = root.findViewById(R.id.forget_button);
        webReloadButton = root.findViewById(R.id.web_reload_button);
        webPanelButton = root.findViewById(R.id.web_panel_button);
        webView = root.findViewById(R.id.web_view);
    }

    public static MainBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the layout_ attributes on the layout's root
        // element are not applied, since there is no parent to build layout params from.
        return new MainBinding(inflater.inflate(R.layout.activity_main, null, false));
    }
}
