/*
 * Response fields describing content to share: title, text, thumbnail and link.
 */
package com.alterex.options.share;

import com.alterex.base.BaseJB;

public class ShareInfoJB extends BaseJB {
    public String content;
    public String thumb;
    public String title;
    public String url;
}
