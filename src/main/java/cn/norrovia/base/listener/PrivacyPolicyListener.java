/*
 * Two callbacks, one for each answer the user can give to the privacy agreement.
 */
package cn.norrovia.base.listener;

/** Hears whether the user accepted or rejected the privacy agreement. */
public interface PrivacyPolicyListener {
    void onAccepted();

    void onRejected();
}
