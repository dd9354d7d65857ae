/*
 * Lets the user edit a post's text tags in a TagEditText, and keeps contentBuilder as a marked-up
 * copy of the editor text so each edit can be matched to committed or pending tags. The three
 * TextWatcher callbacks drive it. beforeTextChanged maps a deleted editor range into
 * contentBuilder and drops deleted tags from tags. onTextChanged copies inserted text in, or
 * commits the pending text on a space or newline. afterTextChanged searches on the pending text
 * under the caret and switches between the tag editor and the suggestion list. Done commits any
 * leftover pending text, then asks the server which tags are blocked before returning the list.
 */
package me.weltator.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseListActivity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.storage.TagHistoryHelper;
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.ProgressDialogManager;
import me.weltator.android.util.StringUtil;
import me.weltator.android.util.ToastUtil;
import me.weltator.android.view.TagEditText;

public class AddTextTagToPostActivity extends BaseListActivity<PagedEntityAdapter> implements TextWatcher {

    TagEditText tagEditText;
    ScrollView scrollView;
    LinearLayout recentTagLayout;

    TagHistoryHelper tagDatabase;

    /**
     * The pending text last found around the caret by getCurrentTagText; afterTextChanged searches
     * on it.
     */
    String currentTagText = "";
    /**
     * Index in contentBuilder of the < that opens the pending text around the caret, or -1 when
     * there is none; set by getCurrentTagText.
     */
    int tagStartIndex = -1;

    /**
     * Tags being edited, taken from the "tags" extra when it has entries. Deletions in
     * beforeTextChanged remove entries, and saveTags caps the list at ten.
     */
    ArrayList<String> tags;
    // Mirror of the editor text: committed tags are wrapped in {}, typed text not yet committed in <>.
    StringBuilder contentBuilder;

    @Override
    protected int getLayoutId() {
        return R.layout.a_add_tags_to_post;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // An initial search adapter with no query is created before super.onCreate;
        // afterTextChanged replaces it once the caret sits in pending text longer than one
        // character.
        adapter = new TextTagSearchTask(this, null);

        super.onCreate(savedInstanceState);

        getCustomActionBar().setTitle("选择标签");

        tagEditText = (TagEditText) findViewById(R.id.edt_content_tag);
        scrollView = (ScrollView) findViewById(R.id.layout_tag_scroll_view);
        recentTagLayout = (LinearLayout) findViewById(R.id.layout_content_tag_recent);

        tagEditText.addTextChangedListener(this);

        contentBuilder = new StringBuilder(tagEditText.getText() == null ? "" : tagEditText.getText());

        tagEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                // The editor shrinks to two lines while focused, which leaves room for the
                // suggestion list, and grows to ten lines when focus leaves.
                if (focused) {
                    tagEditText.setMaxLines(2);
                } else {
                    tagEditText.setMaxLines(10);
                }
            }
        });

        tags = getIntent().getStringArrayListExtra("tags");
        // With no incoming tags the editor takes focus at once, so the user can start typing a
        // first tag.
        if (tags == null || tags.size() == 0) {
            tags = new ArrayList<>();
            tagEditText.requestFocus();
        }
        tagEditText.setTags(tags);
        tagEditText.refreshTags();
        // Rebuilt after refreshTags so the copy matches the rendered tag text, with each committed
        // tag wrapped in {}.
        contentBuilder = new StringBuilder(tagEditText.getText().toString());
        this.wrapTagBraces(contentBuilder);

        // Tag history store; submitTags saves each returned tag into it before finishing.
        tagDatabase = new TagHistoryHelper(this, "weltator.db", null, 10);
        // Runs on the thread-pool executor rather than AsyncTask's default serial one, so the load
        // does not wait behind other tasks.
        new TextTagLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected int getListViewId() {
        return R.id.list_content_tag;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    /**
     * true shows the tag editor's scroll view and hides the suggestion list; false does the
     * opposite.
     */
    private void updateViewVisibility(boolean isEditing) {
        if (isEditing) {
            showView(scrollView);
            hideView(listView);
        } else {
            hideView(scrollView);
            showView(listView);
        }
    }

    @Override
    protected int getMenuId() {
        return R.menu.just_done;
    }

    public void onClickDone(View view) {
        // A < in the copy means text was typed but never committed with a space or newline, so it
        // is turned into tags before submitting. The copy is rebuilt because saveTags strips its
        // markup.
        if(contentBuilder.indexOf("<") >= 0) {
            this.saveTags();
            contentBuilder = new StringBuilder(tagEditText.getText().toString());
            this.wrapTagBraces(contentBuilder);
        }
        this.submitTags();
    }

    private void submitTags() {
        RequestParams params = ApiClient.newParams();
        final ArrayList<String> tagList = tagEditText.getTags();

        // With no tags there is nothing to check on the server, so an empty list is returned as
        // RESULT_OK right away.
        if(tagList.size() == 0){
            Intent intent = new Intent().putStringArrayListExtra("tags", tagEditText.getTags());
            setResult(Activity.RESULT_OK, intent);
            for(String s : tagEditText.getTags()) {
                tagDatabase.saveTag(s);
            }
            hideSoftInput();
            finish();
            return;
        }

        for(int i = 0; i < tagList.size(); i++){
            // Each tag is added under the same "tags" key, one parameter per tag.
            params.addParam("tags", tagList.get(i));
        }
        ProgressDialogManager.INSTANCE.show(this);
        ApiClient.requestWithCallback("tag/blocked", params, new ResponseCallback() {

            @Override
            public void onSuccess(DataMap data) {

                ProgressDialogManager.INSTANCE.hide();

                List<String> blockedTags = null;
                if(data != null && !data.isNull()) {
                    blockedTags = data.getStringList("blockedTags");
                }

                // A null or empty blockedTags, or a null response, counts as nothing blocked. The
                // tags are returned, each is written to the history store, and the activity
                // finishes.
                if(blockedTags == null || blockedTags.size() == 0){
                    Intent intent = new Intent().putStringArrayListExtra("tags", tagEditText.getTags());
                    setResult(Activity.RESULT_OK, intent);
                    for(String s : tagEditText.getTags()) {
                        tagDatabase.saveTag(s);
                    }
                    hideSoftInput();
                    finish();
                } else {
                    // Blocked tags stay on screen and the activity stays open. One or two blocked
                    // tags are all named in the toast; with three or more, only the first two
                    // (subList(0, 2)) go into a different message.
                    if(blockedTags.size() < 3) {
                        String toast = getString(R.string.ilegal_tag_toast, StringUtil.join(blockedTags, " "));
                        ToastUtil.show(AddTextTagToPostActivity.this, toast);
                    } else {
                        String toast = getString(R.string.ilegal_tags_toast, StringUtil.join(blockedTags.subList(0, 2), " "));
                        ToastUtil.show(AddTextTagToPostActivity.this, toast);
                    }
                }
            }

            @Override
            public void onError(Meta meta) {
                // On a network error the dialog is hidden and the activity stays open, so Done can
                // be pressed again.
                ToastUtil.show(AddTextTagToPostActivity.this, R.string.net_error);
                ProgressDialogManager.INSTANCE.hide();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED tells the caller to keep the tags it already had.
        setResult(Activity.RESULT_CANCELED);
        hideSoftInput();
        super.onBackPressed();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // When the caret is in pending text longer than one character, the list shows search
        // results for it. An empty editor, or a caret outside pending text, shows the tag editor
        // instead.
        if(s != null && s.length() > 0) {
            this.currentTagText = this.getCurrentTagText();
            if(currentTagText != null && currentTagText.length() > 1) {
                adapter = new TextTagSearchTask(this, currentTagText);
                setAdapter(adapter);
                this.updateViewVisibility(false);
            } else
                this.updateViewVisibility(true);
        } else
            this.updateViewVisibility(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        System.out.println(s + "start " + start + "count "+count + "after " + after);
        System.out.println(s.length());
        // count > 0 means characters from start to start+count are about to be removed or
        // replaced. findTagStart and findTagEnd turn those editor offsets into a range in
        // contentBuilder.
        if(count > 0) {
            int delStart = this.findTagStart(contentBuilder, start);
            int delEnd = this.findTagEnd(contentBuilder, start + count);
            if(delStart != delEnd) {
                // A range running from a < to its > takes the closing > too. A range that starts
                // on a < whose > lies past the end keeps the < because part of the pending text
                // stays. A range ending on a > whose < lies before the start keeps the >.
                if(delEnd < contentBuilder.length() && contentBuilder.charAt(delStart) == '<' && contentBuilder.charAt(delEnd) == '>')
                    delEnd++;
                else if(contentBuilder.charAt(delStart) == '<') {
                    if(contentBuilder.indexOf(">", delStart) > delEnd)
                        delStart++;
                } else if(contentBuilder.charAt(delEnd - 1) == '>') {
                    if(contentBuilder.lastIndexOf("<", delEnd) < delStart)
                        delEnd--;
                }
            }
            // A } right after the start means the cut begins at the last character of a committed
            // tag. The whole tag (the text between the preceding { and that }) leaves the list and
            // the editor re-renders; contentBuilder is then rebuilt from the editor text.
            if(delStart + 1 < contentBuilder.length() && contentBuilder.charAt(delStart + 1) == '}') {
                // bound is the { that opens the committed tag ending at delStart; the text between
                // them is the tag name removed from tags.
                int bound = contentBuilder.lastIndexOf("{", delStart);
                System.out.println(contentBuilder.subSequence(bound + 1, delStart + 1) + " delete ");
                tags.remove(contentBuilder.subSequence(bound + 1, delStart + 1));
                tagEditText.setTags(tags);
                tagEditText.refreshTags();
                contentBuilder = new StringBuilder(tagEditText.getText().toString());
                this.wrapTagBraces(contentBuilder);
                tagEditText.addTagsFromText(tagEditText.getText().toString());
            } else {
                // temp keeps the removed markup so removeBracedTags can find each whole {tag}
                // inside it and drop that tag from tags.
                String temp = "" + contentBuilder.subSequence(delStart, delEnd);
                contentBuilder.delete(delStart, delEnd);
                System.out.println(temp + " " + delStart + " " + delEnd);
                int size = tags.size();
                removeBracedTags(tags, new StringBuilder(temp));
                // A tag was removed, so < and > around delStart may no longer pair up. Nearest
                // markers on both sides are found from delStart after the deletion.
                if(size > tags.size()) {
                    int leftFristBracket_l = contentBuilder.lastIndexOf("<", delStart);
                    int leftFristBracket_r = contentBuilder.lastIndexOf(">", delStart);
                    int rightFristBracket_l = contentBuilder.indexOf("<", delStart - 1);
                    int rightFristBracket_r = contentBuilder.indexOf(">", delStart - 1);
                    System.out.println(leftFristBracket_l + " " + leftFristBracket_r + " " +
                            rightFristBracket_l + " " + rightFristBracket_r);
                    // The last < on the left is still open and nothing to the right closes it. A <
                    // at delStart is deleted so the two pending runs merge; otherwise a > is
                    // inserted to close the left run.
                    if(leftFristBracket_l > leftFristBracket_r && !(rightFristBracket_r < rightFristBracket_l || (rightFristBracket_r > 0 && rightFristBracket_l < 0)))
                    {
                        if((delStart < contentBuilder.length()) && contentBuilder.charAt(delStart) == '<')
                            contentBuilder.delete(delStart, delStart + 1);
                        else
                            contentBuilder.insert(delStart, '>');
                    } else if(leftFristBracket_l <= leftFristBracket_r && (rightFristBracket_r < rightFristBracket_l || (rightFristBracket_r > 0 && rightFristBracket_l < 0))) {
                        // The left side is closed but a > appears to the right before any <. A >
                        // just before delStart is deleted to merge the runs; otherwise a < is
                        // inserted to open one.
                        if(delStart - 1 > 0 && contentBuilder.charAt(delStart - 1) == '>')
                            contentBuilder.delete(delStart - 1, delStart);
                        else
                            contentBuilder.insert(delStart, '<');
                    }
                }
                Log.e("error", contentBuilder.toString() + " del");
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        System.out.println(s + "start " + start + "before " + before + "count "+count);
        // A single space or newline commits the pending text. saveTags turns it into tags, the
        // copy is rebuilt with braces from the re-rendered editor, and the tag editor is shown
        // again.
        if(s != null && count == 1 && (s.charAt(start) == ' ' || s.charAt(start) == '\n')) {
            this.saveTags();
            contentBuilder = new StringBuilder(tagEditText.getText().toString());
            this.wrapTagBraces(contentBuilder);
            Log.e("error", contentBuilder.toString() + " tagtext");
            this.updateViewVisibility(true);
        } else if(count > 0) {
            // Other inserted text goes in at the mapped index. It is wrapped in a new <...> run
            // when findCursorPosition left inTagMode true (caret outside pending text), and
            // inserted bare when the caret is inside an open run.
            int add = this.findCursorPosition(contentBuilder, start);
            CharSequence  temp = s.subSequence(start, start + count);
            contentBuilder.insert(add, ((inTagMode)? '<' + temp.toString() + '>' : temp));
            Log.e("error", contentBuilder + " add");
        }
    }

    public String getCurrentTagText() {
        int cursorPosition = tagEditText.getSelectionStart();
        int relativePosition = findCursorPosition(contentBuilder, cursorPosition);
        String result = "";
        // The pending text is whatever lies between the nearest < at or before the caret and the
        // nearest > at or after it. If either marker is missing, the result is an empty string.
        int leftBracket = contentBuilder.lastIndexOf("<", relativePosition);
        int rightBracket = contentBuilder.indexOf(">", relativePosition);
        tagStartIndex = leftBracket;
        if(leftBracket != -1 && rightBracket != -1)
            result = contentBuilder.substring(leftBracket + 1, rightBracket);
        Log.e("error", result + " result");
        return result;
    }

    public void saveTags() {
        // Hands tags to the editor first, then replaces every <, >, {, } and newline in
        // contentBuilder with a space. The trimmed plain text is parsed by addTagsFromText, so
        // contentBuilder holds no markup afterwards and each caller rebuilds it.
        tagEditText.setTags(tags);
        if(contentBuilder != null && contentBuilder.length() > 0) {
            FileUtils.replaceChars(contentBuilder, "<>{}\n", ' ');
            tagEditText.addTagsFromText(contentBuilder.toString().trim());
        }

        // Above ten tags, a toast is shown and entries are removed from the end until ten remain.
        if(tags.size() > 10) {
            ToastUtil.show(getContext(), "文本标签数已达到上限");
            while(tags.size() > 10) {
                tags.remove(tags.size() - 1);
            }
        }

        tagEditText.refreshTags();
    }

    /**
     * Set by findCursorPosition and read right after by onTextChanged: false when the mapped
     * position is inside an open <...> run, true otherwise.
     */
    private boolean inTagMode = true;

    // Maps an editor position to an index in contentBuilder, skipping the markup characters.
    public int findCursorPosition(StringBuilder content, int cursor) {
        // Counts down cursor over ordinary characters and steps over markup, tracking < and > on
        // the way. Example: for "{ab} <c>" and cursor 2, the scan stops at index 3, skips the }
        // and returns 4, before the space.
        inTagMode = true;
        int result = 0;
        while(result < content.length() && cursor > 0)
        {
            if(!(content.charAt(result) == '<' || content.charAt(result) == '>' || content.charAt(result) == '{' || content.charAt(result) == '}'))
                cursor--;
            else if(content.charAt(result) == '<')
                inTagMode = false;
            else if(content.charAt(result) == '>')
                inTagMode = true;
            result++;
        }
        // At an exact position, a } is stepped over so that text lands after a committed tag. A <
        // is stepped over and inTagMode cleared, so typing at the start of a pending run joins
        // that run.
        while(cursor == 0) {
            if(result < content.length() && content.charAt(result) == '<') {
                result++;
                inTagMode = false;
                break;
            } else if(result < content.length() && content.charAt(result) == '}')
                result++;
            else
                break;
        }
        return result;
    }

    /**
     * Wraps each space-separated word of the editor text in {}. The last character is replaced by
     * "} ", so the text is read as ending in a separator. Example: "ab cd " becomes "{ab cd} ",
     * then the inner space gives "{ab} {cd} ".
     */
    public void wrapTagBraces(StringBuilder target) {
        if(target != null && target.length() > 0) {
            target.insert(0, '{');
            target.replace(target.length() - 1, target.length(), "} ");
            for(int i = 1; i < target.length() - 2;i++) {
                if(target.charAt(i) == ' ') {
                    target.insert(i, '}');
                    target.insert(i + 2, '{');
                    i += 2;
                }
            }
        }
    }

    /**
     * Like findCursorPosition, but newlines also count as markup. At the exact position, a { just
     * behind is included, or a } just ahead is stepped past, so a deletion starts at a tag edge.
     * Example: "{ab} {cd} " with cursor 2 returns 4.
     */
    public int findTagStart(StringBuilder content, int cursor) {
        int readpos = 0;
        while(readpos < content.length() && cursor > 0) {
            char tempChar = content.charAt(readpos);
            if(!"<>{}\n".contains(String.valueOf(tempChar))) {
                cursor--;
            }
            readpos++;
        }

        if(cursor == 0) {
            if((readpos - 1 >= 0) && content.charAt(readpos - 1) == '{') {
                readpos--;
            }
            else if(readpos < content.length() && content.charAt(readpos) == '}') {
                readpos++;
            }
        }
        return readpos;
    }

    /**
     * End-side mapping. At the exact position a } ahead is included, otherwise a { behind is
     * stepped back over (only when its index is above 0), otherwise a > ahead is included.
     */
    public int findTagEnd(StringBuilder content, int cursor) {
        int readpos = 0;
        while(readpos < content.length() && cursor > 0) {
            char tempChar = content.charAt(readpos);
            if(!"<>{}\n".contains(String.valueOf(tempChar))) {
                cursor--;
            }
            readpos++;
        }

        if(cursor == 0) {
            if(readpos < content.length() && content.charAt(readpos) == '}') {
                readpos++;
            }
            else if((readpos - 1 > 0) && content.charAt(readpos - 1) == '{') {
                readpos--;
            }
            else if(readpos < content.length() && content.charAt(readpos) == '>') {
                readpos++;
            }
        }
        return readpos;
    }

    /**
     * Removes from tags the text of each complete {...} pair in content, scanning left to right.
     * Example: "{ab} {cd" removes "ab", then stops at the { that has no }.
     */
    public void removeBracedTags(List<String> tags, StringBuilder content) {
        int leftBraceIndex = content.indexOf("{");
        int rightBraceIndex;
        while(leftBraceIndex >= 0) {
            rightBraceIndex = content.indexOf("}", leftBraceIndex);
            if(rightBraceIndex >= 0) {
                String temp = content.substring(leftBraceIndex + 1, rightBraceIndex);
                tags.remove(temp.toString());
                System.out.println(temp);
            } else
                break;
            leftBraceIndex = content.indexOf("{", rightBraceIndex);
        }
    }

    @Override
    public String toString() {
        // The text identifies this screen; AppendPostTagActivity passes its own toString the same
        // way as the source_activity extra.
        return getString(R.string.add_tag_to_post_activity);
    }
}
