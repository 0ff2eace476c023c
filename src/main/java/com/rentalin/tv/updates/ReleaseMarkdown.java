/*
 * Renders release-note Markdown into a TextView through Markwon, with strikethrough, tables and
 * task lists enabled; render sets the link color and builds its renderer through create.
 */
package com.rentalin.tv.updates;

import android.content.Context;
import android.widget.TextView;

import io.noties.markwon.Markwon;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tasklist.TaskListPlugin;

public final class ReleaseMarkdown {
    private ReleaseMarkdown() {}

    /**
     * Builds a fresh Markwon instance on every call, so each render pays the setup cost and no
     * instance is shared.
     */
    public static Markwon create(Context context) {
        return Markwon.builder(context)
                .usePlugin(StrikethroughPlugin.create())
                .usePlugin(TablePlugin.create(context))
                .usePlugin(TaskListPlugin.create(0xFFE11D48, 0xFFAAAAAA, 0xFFFFFFFF))
                .build();
    }

    public static void render(TextView view, String markdown) {
        view.setLinkTextColor(0xFFFF8199);
        // A null input is rendered as empty text instead of being passed to Markwon.
        create(view.getContext()).setMarkdown(view, markdown == null ? "" : markdown);
    }
}
