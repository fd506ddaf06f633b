package com.bradador.bts;

final class Audio510516$16 implements UrlInfoTask.LoadListener {
    final Audio510516 this$0;
    final AudioItem item;
    
    Audio510516$16(Audio510516 audio, final AudioItem item) {
        this.this$0 = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final StreamInfo audioResult) {
        this.this$0.showTrackInfo(this.item, audioResult);
    }
    
    @Override
    public final void onError(final String html, final int n) {
        // Only codes -3 and -1 record the page. Other failure codes are ignored.
        if (n != -3 && n != -1) {
            return;
        }
        this.this$0.lastBadHtml = html;
    }
}
