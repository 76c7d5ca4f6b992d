/*
 * Receives the parsed rules from a rule request, or an error.
 */
package com.elsanor.koukaamdroid.commonplayer.managers;

import com.elsanor.koukaamdroid.communicator.xml.RuleGet;

public interface ICommunicatorManagerRuleCallback
{
    void onGotRules(RuleGet rg);

    void onError();
}
