// Stand-in for the AutoLinkTextView library (com.luseen.autolinklibrary), which no registry serves:
// told which link of which kind was tapped.
package com.luseen.autolinklibrary;

public interface AutoLinkOnClickListener {

    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
