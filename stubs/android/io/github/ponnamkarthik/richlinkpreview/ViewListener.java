// Stand-in for the link-preview callback (the rich link preview library is not served here).
// Written in Java on purpose: the app overrides onError once as onError(e: Exception) (utilities/Helper.kt)
// and once as onError(e: Exception?) (utilities/RichLinkViewListener.kt); only a Java parameter type
// (a platform type in Kotlin) accepts both overrides.
package io.github.ponnamkarthik.richlinkpreview;

public interface ViewListener {
    void onSuccess(boolean status);

    void onError(Exception e);
}
