/*
 * Builds the Android views for wall posts: each post becomes a card with an author header,
 * optional text and image, and a like, comment and more action row, while its comments are fetched
 * on demand and drawn as a nested reply tree. Every network call runs on a new background thread,
 * and its result is applied back on the UI thread through runOnUiThread. Host and session are read
 * from SharedPreferences each time a request starts. A comment reload rebuilds the whole comment
 * box, and a per-card set of open thread ids carries which reply threads were expanded across
 * those rebuilds. loadWall pages through a user's posts, appending cards plus a button that
 * fetches the next page from the server's cursor.
 */
package com.zalvinix.broadcaster;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Post cards, threaded comments and post actions for user walls.
 */
final class WallUi {

    /**
     * Holds static helpers only, so the private constructor keeps it from being instantiated
     * elsewhere.
     */
    private WallUi() {}

    /**
     * Converts an epoch-millisecond timestamp into a coarse relative label, truncating at each
     * unit. For example, 150 minutes old gives h = 2 and "2 h ago", while 3000 minutes gives h =
     * 50, d = 2 and "2 d ago".
     */
    static String ago(long ms) {
        // A missing "created" field reaches here as 0 from optLong, so it yields an empty label
        // rather than an age measured from the epoch.
        if (ms <= 0) return "";
        // Clamping to zero makes a timestamp slightly in the future read "just now" instead of a
        // negative number of minutes.
        long minutes = Math.max(0, (System.currentTimeMillis() - ms)) / 60000;
        if (minutes < 1) return "just now";
        if (minutes < 60) return minutes + " min ago";
        long h = minutes / 60;
        if (h < 24) return h + " h ago";
        long d = h / 24;
        return d + " d ago";
    }

    /** A post card; {@code showViewWall} is not used here. */
    static View card(Activity a, SharedPreferences p, JSONObject post, boolean showViewWall) {
        // Host is read once and captured by the avatar load, the image load and the like request
        // below.
        String host = p.getString("host", "");
        boolean dark = ProfileUi.dark(a);
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(ProfileUi.dp(a, 12), ProfileUi.dp(a, 10), ProfileUi.dp(a, 12), ProfileUi.dp(a, 6));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(ProfileUi.dp(a, 10));
        // The background colour follows the light or dark theme reported by ProfileUi.dark.
        bg.setColor(dark ? 0xFF2B2B2B : 0xFFF1F3F4);
        card.setBackground(bg);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.setMargins(0, 0, 0, ProfileUi.dp(a, 8));
        card.setLayoutParams(cp);

        String author = post.optString("author");
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView av = ProfileUi.roundImage(a, 36, true);
        ImageLoader.load(av, host, author, true);
        head.addView(av);
        LinearLayout who = new LinearLayout(a);
        who.setOrientation(LinearLayout.VERTICAL);
        who.setPadding(ProfileUi.dp(a, 10), 0, 0, 0);
        String stage = post.optString("stageName");
        String name = post.optString("name");
        // The display name falls back from stage name, to name, to the raw author value, so the
        // header is never blank while author is set.
        who.addView(ProfileUi.text(a, !stage.isEmpty() ? stage : (!name.isEmpty() ? name : author), 14, true));
        String country = post.optString("country");
        // Each optional part adds its separator only when present; a friends-only post with no
        // country reads like "5 min ago  ·  🔒 friends".
        String meta = ago(post.optLong("created"))
                + (!country.isEmpty() ? "  ·  " + country : "")
                + (post.optBoolean("friendsOnly") ? "  ·  🔒 friends" : "")
                + (post.optBoolean("test") ? "  ·  test" : "");
        TextView metaTv = ProfileUi.text(a, meta, 12, false);
        metaTv.setAlpha(0.7f);
        who.addView(metaTv);
        head.addView(who, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Tapping anywhere in the header, avatar or name, opens the author's profile.
        head.setOnClickListener(v -> ProfileUi.openProfile(a, author));
        card.addView(head);

        String text = post.optString("text");
        // The body is added only for non-empty text, so image-only posts get no empty gap above
        // the picture.
        if (!text.isEmpty()) {
            TextView body = ProfileUi.text(a, text, 15, false);
            body.setPadding(0, ProfileUi.dp(a, 8), 0, 0);
            body.setTextIsSelectable(true);
            card.addView(body);
        }
        String img = post.optString("imageUrl");
        if (!img.isEmpty()) {
            ImageView iv = new ImageView(a);
            iv.setAdjustViewBounds(true);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The maximum height caps very tall images, while the minimum height below reserves
            // space before the bitmap arrives.
            iv.setMaxHeight(ProfileUi.dp(a, 380));
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ip.setMargins(0, ProfileUi.dp(a, 8), 0, 0);
            iv.setLayoutParams(ip);
            iv.setMinimumHeight(ProfileUi.dp(a, 120));
            // The key passed with the image path is built from the post id ("w|" plus the id), so
            // each post's image gets its own key.
            ImageLoader.loadPath(iv, host, img, "w|" + post.optLong("id"));
            card.addView(iv);
        }

        // action row: like · comment · report/delete
        LinearLayout actions = new LinearLayout(a);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(0, ProfileUi.dp(a, 4), 0, 0);
        final long postId = post.optLong("id");
        // One-element arrays let the click lambda change like state, since captured locals must be
        // effectively final.
        final boolean[] liked = { post.optBoolean("liked") };
        final int[] likeCount = { post.optInt("likes") };
        final TextView like = action(a, likeLabel(liked[0], likeCount[0]));
        // The like is applied to the label right away from local state; the background request's
        // Result is not examined.
        like.setOnClickListener(v -> {
            liked[0] = !liked[0];
            likeCount[0] += liked[0] ? 1 : -1;
            like.setText(likeLabel(liked[0], likeCount[0]));
            // Copying the flag to a local makes the thread send the value from this tap, even if a
            // later tap flips liked[0] before it runs.
            boolean want = liked[0];
            // The session is read at tap time, so the request uses whatever session is stored
            // then.
            String s = p.getString("session", "");
            new Thread(() -> Api.post(host, "/api/wall/like",
                    Api.form("id", String.valueOf(postId), "like", String.valueOf(want)), s)).start();
        });
        actions.addView(like);
        // Updated through the Count callback whenever loadComments gets a fresh total from the
        // server.
        final int[] commentCount = { post.optInt("comments") };
        final TextView comment = action(a, commentLabel(commentCount[0]));
        comment.setTag("comments-toggle");
        LinearLayout commentBox = new LinearLayout(a);
        commentBox.setOrientation(LinearLayout.VERTICAL);
        commentBox.setVisibility(View.GONE);
        // This set lives as long as the card, so expanded reply threads stay expanded across
        // reloads of this post's comments.
        final java.util.Set<Long> openThreads = new java.util.HashSet<>();
        // Hiding only collapses the box, but every reopen fetches the comments again and rebuilds
        // them.
        comment.setOnClickListener(v -> {
            if (commentBox.getVisibility() == View.VISIBLE) {
                commentBox.setVisibility(View.GONE);
                return;
            }
            commentBox.setVisibility(View.VISIBLE);
            loadComments(a, p, postId, commentBox, openThreads, n -> {
                commentCount[0] = n;
                comment.setText(commentLabel(n));
            });
        });
        actions.addView(comment);
        View spacer = new View(a);
        // The zero-width spacer with weight 1 takes the leftover width and pushes the "⋯" button
        // to the right edge.
        actions.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        TextView more = action(a, "⋯");
        boolean mine = post.optBoolean("mine");
        more.setOnClickListener(v -> {
            // The menu has a single entry: owners get delete, which asks for confirmation, and
            // everyone else gets report.
            String[] opts = { mine ? "Delete post" : "Report post" };
            new androidx.appcompat.app.AlertDialog.Builder(a)
                    .setItems(opts, (d, w) -> {
                        if (mine) confirmDelete(a, p, postId, card);
                        else report(a, p, postId);
                    }).show();
        });
        actions.addView(more);
        card.addView(actions);
        card.addView(commentBox);
        return card;
    }

    /**
     * For example, 0 gives "💬 Comment", 1 gives "💬 1 comment" and 3 gives "💬 3 comments".
     */
    private static String commentLabel(int n) {
        return "💬 " + (n == 0 ? "Comment" : n + (n == 1 ? " comment" : " comments"));
    }

    /**
     * Receives the comment total reported by the server after each successful load.
     */
    interface Count { void set(int n); }

    /** Threaded comments for a post, each level indented and reply-able. */
    static void loadComments(Activity a, SharedPreferences p, long postId, LinearLayout box,
            java.util.Set<Long> openThreads, Count count) {
        // Fetches the post's comments, groups them by parent id, and rebuilds box as a tree
        // followed by a comment input or a notice.
        String host = p.getString("host", ""), s = p.getString("session", "");
        // The placeholder appears only on an empty box, so a reload leaves the old tree visible
        // until the response replaces it.
        if (box.getChildCount() == 0) {
            TextView t = ProfileUi.text(a, "Loading comments...", 13, false);
            t.setAlpha(0.7f);
            box.addView(t);
        }
        new Thread(() -> {
            Api.Result r = Api.get(host, "/api/wall/comments?post=" + postId, s);
            a.runOnUiThread(() -> {
                // Results that arrive after the activity is finishing or destroyed are dropped
                // without touching its views.
                if (a.isFinishing() || a.isDestroyed()) return;
                // Clears the placeholder or the previous tree before anything new is drawn.
                box.removeAllViews();
                if (r.code != 200) {
                    // A code of 0 is reported as an unreachable server; any other non-200 code
                    // shows the API's error text.
                    box.addView(ProfileUi.text(a, r.code == 0 ? "Cannot reach the server" : r.error(), 13, false));
                    return;
                }
                org.json.JSONObject body = r.json();
                // The total comes from the server's "count" field, not from the array length, and
                // is 0 if that field is missing.
                count.set(body.optInt("count"));
                org.json.JSONArray arr = body.optJSONArray("comments");
                // LinkedHashMap and ArrayList keep the server's order among siblings. A missing
                // "parent" reads as 0, so such a comment is treated as top-level.
                java.util.Map<Long, java.util.List<org.json.JSONObject>> kids = new java.util.LinkedHashMap<>();
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    org.json.JSONObject c = arr.optJSONObject(i);
                    if (c == null) continue;
                    long parent = c.optLong("parent");
                    java.util.List<org.json.JSONObject> list = kids.get(parent);
                    if (list == null) { list = new java.util.ArrayList<>(); kids.put(parent, list); }
                    list.add(c);
                }
                boolean canComment = body.optBoolean("canComment");
                // The reload callback reruns this method with the same box, set and callback, so
                // expansion state and the label both survive.
                Runnable reload = () -> loadComments(a, p, postId, box, openThreads, count);
                java.util.List<org.json.JSONObject> top = kids.get(0L);
                if (top == null || top.isEmpty()) {
                    TextView t = ProfileUi.text(a, "No comments yet.", 13, false);
                    t.setAlpha(0.7f);
                    t.setPadding(0, ProfileUi.dp(a, 4), 0, ProfileUi.dp(a, 4));
                    box.addView(t);
                } else {
                    // Each top-level comment builds its replies recursively through the map. A
                    // comment whose parent id is never rendered is never reached, so it does not
                    // appear.
                    for (org.json.JSONObject c : top)
                        box.addView(commentView(a, p, postId, c, kids, 0, canComment, openThreads, reload));
                }
                // Parent 0 makes this input post a top-level comment.
                if (canComment) box.addView(inputRow(a, p, postId, 0, "Write a comment...", reload));
                else {
                    TextView t = ProfileUi.text(a, "You can't comment on this post.", 12, false);
                    t.setAlpha(0.6f);
                    box.addView(t);
                }
            });
        }).start();
    }

    /**
     * Builds one comment as a bubble with avatar, a footer with age and Reply, an optional reply
     * toggle, a reply input slot and the nested thread, recursing with depth + 1 for each child.
     */
    private static View commentView(Activity a, SharedPreferences p, long postId, org.json.JSONObject c,
            java.util.Map<Long, java.util.List<org.json.JSONObject>> kids, int depth,
            boolean canComment, java.util.Set<Long> openThreads, Runnable reload) {
        String host = p.getString("host", "");
        long id = c.optLong("id");
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        // nested levels indent by a fixed step; nesting accumulates the offset
        wrap.setPadding(depth == 0 ? 0 : ProfileUi.dp(a, 18), ProfileUi.dp(a, 4), 0, 0);

        LinearLayout bubbleRow = new LinearLayout(a);
        bubbleRow.setOrientation(LinearLayout.HORIZONTAL);
        String author = c.optString("author");
        boolean deleted = c.optBoolean("deleted");
        ImageView av = ProfileUi.roundImage(a, 28, true);
        // Deleted comments keep an avatar placeholder but load no picture and do not link to a
        // profile.
        if (!deleted) {
            ImageLoader.load(av, host, author, true);
            av.setOnClickListener(v -> ProfileUi.openProfile(a, author));
        }
        bubbleRow.addView(av);

        LinearLayout bubble = new LinearLayout(a);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setPadding(ProfileUi.dp(a, 10), ProfileUi.dp(a, 6), ProfileUi.dp(a, 10), ProfileUi.dp(a, 6));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(ProfileUi.dp(a, 12));
        bg.setColor(ProfileUi.dark(a) ? 0xFF3A3A3A : 0xFFE4E6EB);
        bubble.setBackground(bg);
        if (deleted) {
            TextView t = ProfileUi.text(a, "Comment deleted", 13, false);
            t.setTypeface(t.getTypeface(), android.graphics.Typeface.ITALIC);
            t.setAlpha(0.6f);
            bubble.addView(t);
        } else {
            String stage = c.optString("stageName");
            // The name shows the stage name when one is set, and otherwise the author value.
            TextView who = ProfileUi.text(a, stage.isEmpty() ? author : stage, 13, true);
            who.setOnClickListener(v -> ProfileUi.openProfile(a, author));
            bubble.addView(who);
            TextView t = ProfileUi.text(a, c.optString("text"), 14, false);
            t.setTextIsSelectable(false);
            bubble.addView(t);
        }
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.setMargins(ProfileUi.dp(a, 6), 0, 0, 0);
        bubbleRow.addView(bubble, bp);
        // Long-press delete is offered only when the server marks the comment with canDelete.
        if (c.optBoolean("canDelete")) bubble.setOnLongClickListener(v -> {
            new androidx.appcompat.app.AlertDialog.Builder(a)
                    .setItems(new String[] { "Delete comment" },
                            (d, w) -> deleteComment(a, p, id, reload)).show();
            return true;
        });
        wrap.addView(bubbleRow);

        LinearLayout footer = new LinearLayout(a);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        // The footer is indented past the avatar column so the age and Reply line up under the
        // bubble.
        footer.setPadding(ProfileUi.dp(a, 40), 0, 0, 0);
        TextView when = ProfileUi.text(a, ago(c.optLong("created")), 11, false);
        when.setAlpha(0.6f);
        footer.addView(when);
        LinearLayout replyBox = new LinearLayout(a);
        replyBox.setOrientation(LinearLayout.VERTICAL);
        // Reply appears only when the post accepts comments and this comment is not deleted.
        if (canComment && !deleted) {
            TextView reply = small(a, "Reply");
            reply.setOnClickListener(v -> {
                // Reply toggles a single input row. Opening it also records the id as open, so
                // after a reply is sent and the tree reloads, this thread starts expanded with the
                // new reply visible.
                if (replyBox.getChildCount() == 0) {
                    openThreads.add(id);
                    replyBox.addView(inputRow(a, p, postId, id,
                            "Reply to " + (c.optString("stageName").isEmpty() ? author : c.optString("stageName"))
                                    + "...", reload));
                } else replyBox.removeAllViews();
            });
            footer.addView(reply);
        }
        wrap.addView(footer);

        java.util.List<org.json.JSONObject> children = kids.get(id);
        int nChildren = children == null ? 0 : children.size();
        LinearLayout thread = new LinearLayout(a);
        thread.setOrientation(LinearLayout.VERTICAL);
        if (nChildren > 0) {
            for (org.json.JSONObject ch : children)
                thread.addView(commentView(a, p, postId, ch, kids, depth + 1, canComment, openThreads, reload));
            // Initial visibility comes from the shared set, which keeps a thread open across
            // reloads.
            final boolean startOpen = openThreads.contains(id);
            thread.setVisibility(startOpen ? View.VISIBLE : View.GONE);
            // The count shown prefers the server's "replies" field and falls back to the number of
            // children received.
            final int shown = c.optInt("replies", nChildren);
            final TextView toggle = small(a, startOpen ? "Hide replies"
                    : "↳ View " + shown + (shown == 1 ? " reply" : " replies"));
            toggle.setPadding(ProfileUi.dp(a, 40), ProfileUi.dp(a, 2), 0, ProfileUi.dp(a, 2));
            toggle.setOnClickListener(v -> {
                // The toggle reads the current visibility rather than a stored flag, then keeps
                // the shared set and label in step with it.
                boolean show = thread.getVisibility() != View.VISIBLE;
                thread.setVisibility(show ? View.VISIBLE : View.GONE);
                if (show) openThreads.add(id); else openThreads.remove(id);
                toggle.setText(show ? "Hide replies"
                        : "↳ View " + shown + (shown == 1 ? " reply" : " replies"));
            });
            wrap.addView(toggle);
        }
        // Adding the reply box before the thread places a reply input above the existing replies.
        wrap.addView(replyBox);
        wrap.addView(thread);
        return wrap;
    }

    /**
     * Builds the small bold, dimmed text used for Reply and the reply toggle.
     */
    private static TextView small(Activity a, String s) {
        TextView t = ProfileUi.text(a, s, 12, true);
        t.setPadding(ProfileUi.dp(a, 12), ProfileUi.dp(a, 4), ProfileUi.dp(a, 8), ProfileUi.dp(a, 4));
        t.setAlpha(0.8f);
        return t;
    }

    /**
     * Builds an input with a Send button that posts a comment under parent, where 0 means
     * top-level; replies are indented 34dp.
     */
    private static View inputRow(Activity a, SharedPreferences p, long postId, long parent,
            String hint, Runnable reload) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(parent == 0 ? 0 : ProfileUi.dp(a, 34), ProfileUi.dp(a, 4), 0, ProfileUi.dp(a, 4));
        EditText input = new EditText(a);
        input.setHint(hint);
        input.setTextSize(14);
        input.setMaxLines(4);
        // Input is capped at 500 characters on the client.
        input.setFilters(new android.text.InputFilter[] { new android.text.InputFilter.LengthFilter(500) });
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        row.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView send = ProfileUi.text(a, "Send", 14, true);
        send.setTextColor(0xFF1E88E5);
        send.setPadding(ProfileUi.dp(a, 10), ProfileUi.dp(a, 8), ProfileUi.dp(a, 6), ProfileUi.dp(a, 8));
        send.setOnClickListener(v -> {
            // Text is trimmed before sending, so whitespace-only input is ignored.
            String text = input.getText().toString().trim();
            if (text.isEmpty()) return;
            // Send stays disabled while the request is in flight, so one tap cannot submit twice;
            // any response enables it again.
            send.setEnabled(false);
            String host = p.getString("host", ""), s = p.getString("session", "");
            new Thread(() -> {
                Api.Result r = Api.post(host, "/api/wall/comment",
                        Api.form("post", String.valueOf(postId), "parent", String.valueOf(parent), "text", text), s);
                a.runOnUiThread(() -> {
                    send.setEnabled(true);
                    // On success the whole comment box reloads, which replaces this row with a
                    // fresh one.
                    if (r.code == 200) { input.setText(""); reload.run(); }
                    else Toast.makeText(a, r.code == 0 ? "Cannot reach the server" : r.error(), Toast.LENGTH_LONG).show();
                });
            }).start();
        });
        row.addView(send);
        return row;
    }

    /**
     * Deletes a comment on the server, then reloads the tree on success or shows the error in a
     * toast.
     */
    private static void deleteComment(Activity a, SharedPreferences p, long id, Runnable reload) {
        String host = p.getString("host", ""), s = p.getString("session", "");
        new Thread(() -> {
            Api.Result r = Api.post(host, "/api/wall/comment/delete", Api.form("id", String.valueOf(id)), s);
            a.runOnUiThread(() -> {
                if (r.code == 200) reload.run();
                else Toast.makeText(a, r.code == 0 ? "Cannot reach the server" : r.error(), Toast.LENGTH_LONG).show();
            });
        }).start();
    }

    private static String likeLabel(boolean liked, int n) {
        // For example, not liked with 0 gives "♡ Like", and liked with 3 gives "♥ 3".
        return (liked ? "♥ " : "♡ ") + (n > 0 ? String.valueOf(n) : "Like");
    }

    private static TextView action(Activity a, String label) {
        TextView t = ProfileUi.text(a, label, 14, true);
        t.setPadding(ProfileUi.dp(a, 4), ProfileUi.dp(a, 8), ProfileUi.dp(a, 14), ProfileUi.dp(a, 8));
        android.util.TypedValue tv = new android.util.TypedValue();
        // Gives the label the theme's touch feedback background, but only when the theme resolves
        // that attribute.
        if (a.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true))
            t.setBackgroundResource(tv.resourceId);
        return t;
    }

    /**
     * The card is removed from its parent only after the server answers 200; if it is already
     * detached, only the toast is shown.
     */
    private static void confirmDelete(Activity a, SharedPreferences p, long postId, View card) {
        new androidx.appcompat.app.AlertDialog.Builder(a)
                .setTitle("Delete this post?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (d, w) -> {
                    String host = p.getString("host", "");
                    String s = p.getString("session", "");
                    new Thread(() -> {
                        Api.Result r = Api.post(host, "/api/wall/delete", Api.form("id", String.valueOf(postId)), s);
                        a.runOnUiThread(() -> {
                            if (r.code == 200) {
                                ViewGroup parent = (ViewGroup) card.getParent();
                                if (parent != null) parent.removeView(card);
                                Toast.makeText(a, "Post deleted", Toast.LENGTH_SHORT).show();
                            } else Toast.makeText(a,
                                    r.code == 0 ? "Cannot reach the server" : r.error(), Toast.LENGTH_LONG).show();
                        });
                    }).start();
                }).show();
    }

    private static void report(Activity a, SharedPreferences p, long postId) {
        // The server receives the chosen reason as its display text, looked up through the
        // dialog's selected index.
        String[] reasons = { "Spam", "Harassment or bullying", "Hate or violence",
                "Nudity or sexual content", "Something else" };
        new androidx.appcompat.app.AlertDialog.Builder(a)
                .setTitle("Why are you reporting this post?")
                .setItems(reasons, (d, which) -> {
                    String host = p.getString("host", "");
                    String s = p.getString("session", "");
                    new Thread(() -> {
                        Api.Result r = Api.post(host, "/api/wall/report",
                                Api.form("id", String.valueOf(postId), "reason", reasons[which]), s);
                        a.runOnUiThread(() -> Toast.makeText(a,
                                r.code == 200 ? "Thanks - the admin will look at it"
                                        : (r.code == 0 ? "Cannot reach the server" : r.error()),
                                Toast.LENGTH_LONG).show());
                    }).start();
                })
                .setNegativeButton("Cancel", null).show();
    }

    /** Load a page of a user's wall posts into a container. */
    static void loadWall(Activity a, SharedPreferences p, String user, LinearLayout into, long before) {
        // Fetches one page of a user's posts and appends cards to into; before is 0 for the first
        // page and the server's cursor afterwards.
        String host = p.getString("host", ""), s = p.getString("session", "");
        new Thread(() -> {
            // Api.form is used to build the query string for both the user and the cursor.
            Api.Result r = Api.get(host, "/api/wall/user?" + Api.form("u", user, "before", String.valueOf(before)), s);
            a.runOnUiThread(() -> {
                if (a.isFinishing() || a.isDestroyed()) return;
                // Errors are appended without clearing into, so cards from earlier pages stay in
                // place; a 404 is read as a server without wall support.
                if (r.code != 200) {
                    into.addView(ProfileUi.text(a, r.code == 0 ? "Cannot reach the server"
                            : (r.code == 404 ? "Walls need the latest server update." : r.error()), 14, false));
                    return;
                }
                org.json.JSONArray posts = r.json().optJSONArray("posts");
                int n = posts == null ? 0 : posts.length();
                // "No posts yet." is shown only when the first page is empty, never for an empty
                // later page.
                if (n == 0 && before == 0) {
                    TextView t = ProfileUi.text(a, "No posts yet.", 14, false);
                    t.setAlpha(0.7f);
                    into.addView(t);
                }
                for (int i = 0; i < n; i++) {
                    org.json.JSONObject po = posts.optJSONObject(i);
                    if (po != null) into.addView(card(a, p, po, false));
                }
                // The More button is added only when the server sets "more"; its cursor is read
                // from "next".
                if (r.json().optBoolean("more")) {
                    long next = r.json().optLong("next");
                    Button more = new Button(a);
                    more.setText("More posts");
                    // Removing the button first means the container ends with the new page's cards
                    // and, if there is one, the next button.
                    more.setOnClickListener(v -> { into.removeView(more); loadWall(a, p, user, into, next); });
                    into.addView(more);
                }
            });
        }).start();
    }
}
