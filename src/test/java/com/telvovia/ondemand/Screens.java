package com.telvovia.ondemand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.telvovia.testutil.EventLog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's activity stack as Android keeps it, for the screen tests and the start: each started
 * activity is launched (the one before it pauses and stops; a finished one is destroyed) while
 * the main looper and the app's started services run.
 */
final class Screens {

    private final EventLog events;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    Screens(EventLog events) {
        this.events = events;
    }

    /** Launches an activity of the app as Android would for the intent. */
    @SuppressWarnings("unchecked")
    <A extends Activity> A launch(Intent intent) {
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> previous = top();
            previous.pause().stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
                stack.remove(previous);
            }
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.add(controller);
        return (A) controller.get();
    }

    <A extends Activity> A launch(Class<A> cls) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Waits for the next activity the app starts and launches it. */
    <A extends Activity> A follow() {
        Intent intent = awaitStarted();
        return launch(intent);
    }

    /** Waits for the next activity the app starts (without launching it). */
    Intent awaitStarted() {
        Intent[] started = new Intent[1];
        events.until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
                "a started activity");
        return started[0];
    }

    void until(BooleanSupplier condition, String what) {
        events.until(condition, what);
    }

    ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    /** The Back key on the top activity: it finishes, the one below resumes. */
    void back() {
        ActivityController<? extends Activity> top = top();
        top.get().onBackPressed();
        events.until(() -> top.get().isFinishing(), "the activity to finish");
        top.pause().stop().destroy();
        stack.remove(top);
        if (!stack.isEmpty()) {
            top().restart().resume();
        }
    }

    /** Lays out and draws pending changes, so lists have created their rows. */
    static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(decor.getLeft(), decor.getTop(), decor.getRight(), decor.getBottom());
    }

    /** Waits until the screen shows just these texts (in order); fails with the difference. */
    void expect(Activity screen, String... expected) {
        List<String> want = java.util.Arrays.asList(expected);
        List<String>[] seen = new List[1];
        try {
            events.until(() -> want.equals(seen[0] = texts(screen.getWindow().getDecorView())), "the texts " + want);
        } catch (AssertionError e) {
            org.junit.Assert.assertEquals(want, seen[0]);
        }
    }

    /** Selects the (visible) item with the title in a navigation drawer. */
    static void select(com.google.android.material.navigation.NavigationView nav, String title) {
        android.view.Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    /** The view of a support fragment with the tag. */
    static View fragmentView(Activity activity, String tag) {
        Fragment f = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getView();
    }

    /** The visible texts of a view tree, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof RecyclerView) {
            texts.addAll(items((RecyclerView) view));
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (!(view instanceof ViewGroup) && view.getContentDescription() != null) {
            texts.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The texts of every item of a list (bound one by one, whether on screen or not). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<String> items(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            collect(holder.itemView, texts);
        }
        return texts;
    }

    /** Taps the first list item (in any list under the view, rows of rows too) that shows the text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static boolean tap(View view, String text) {
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            RecyclerView.Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                if (texts(holder.itemView).contains(text)) {
                    if (!tapInside(holder.itemView, text)) {
                        holder.itemView.performClick();
                    }
                    return true;
                }
            }
            return false;
        }
        return tapInside(view, text);
    }

    private static boolean tapInside(View view, String text) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the item of a RecyclerView at the position (its row view must exist). */
    static void tapItem(RecyclerView list, int position) {
        layout((Activity) unwrap(list));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static Object unwrap(View view) {
        android.content.Context c = view.getContext();
        while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return c;
    }
}
