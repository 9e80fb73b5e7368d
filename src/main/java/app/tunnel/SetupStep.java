package app.tunnel;

import net.dalvanix.filter.R;

/**
 * The setup steps in the order the setup screen offers them. ActionClickListener kind 10 maps each
 * to its action through SwitchMaps (1 admin ... 7 always-on VPN); a skipped step is kept by name.
 */
public enum SetupStep {
    DEVICE_ADMIN(R.string.step_admin),
    USAGE_ACCESS(R.string.step_usage_access),
    OVERLAY(R.string.step_overlay),
    ENROLL(R.string.step_enroll),
    VPN(R.string.step_vpn),
    CERTIFICATE(R.string.step_certificate),
    ALWAYS_ON(R.string.step_always_on);

    public final int labelRes;

    SetupStep(int labelRes) {
        this.labelRes = labelRes;
    }
}
