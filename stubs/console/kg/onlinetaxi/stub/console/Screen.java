/*
 * Device console: the stand-in of the phone (a plain, stdin-driven console over Robolectric).
 * This file: reading the screen. It turns a view tree into the console's text lines (id name,
 * class, text, hint, enabled/checked state, list rows) and finds views by id name or text for the
 * tap/longtap/type commands. Library widgets that may or may not be on the class path (RecyclerView,
 * TextInputLayout, the ToggleButton stand-in) are handled by class name and reflection.
 */
package kg.onlinetaxi.stub.console;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Screen {

    static final String TEXT_INPUT_LAYOUT = "com.google.android.material.textfield.TextInputLayout";
    static final String RECYCLER_VIEW = "androidx.recyclerview.widget.RecyclerView";
    static final String TOGGLE_STAND_IN = "com.zcw.togglebutton.ToggleButton";

    private static final int MAX_TEXT = 300;

    private Screen() {
    }

    // ---------------------------------------------------------------- names and small helpers

    static String idName(View v) {
        int id = v.getId();
        if (id == View.NO_ID || id == 0) {
            return null;
        }
        try {
            Resources r = v.getResources();
            return r.getResourceEntryName(id);
        } catch (Throwable t) {
            return null;
        }
    }

    static String idName(Context c, int id) {
        if (id == 0 || id == View.NO_ID) {
            return null;
        }
        try {
            return c.getResources().getResourceEntryName(id);
        } catch (Throwable t) {
            return null;
        }
    }

    static String className(Object o) {
        Class<?> c = o.getClass();
        while (c.getSimpleName().isEmpty() && c.getSuperclass() != null) {
            c = c.getSuperclass();
        }
        return c.getSimpleName();
    }

    static boolean isA(Object o, String className) {
        if (o == null) {
            return false;
        }
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    static Object call(Object target, String method, Object... args) {
        if (target == null) {
            return null;
        }
        try {
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    }
                }
            }
        } catch (Throwable ignored) {
            // an optional member: absence or failure means "not available"
        }
        return null;
    }

    static boolean hasMethod(Object target, String method, int argc) {
        if (target == null) {
            return false;
        }
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == argc) {
                    return true;
                }
            }
        }
        return false;
    }

    static Activity activityOf(Context c) {
        while (c != null) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            if (c instanceof ContextWrapper) {
                Context base = ((ContextWrapper) c).getBaseContext();
                if (base == c) {
                    return null;
                }
                c = base;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Loose comparison key: case-insensitive, whitespace collapsed, and Cyrillic letters that look
     * like Latin ones folded to Latin, so "OK" typed on a Latin keyboard finds the button "ОК".
     */
    static String norm(CharSequence cs) {
        if (cs == null) {
            return "";
        }
        String s = cs.toString().trim().replaceAll("\\s+", " ");
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case 'А': case 'а': ch = 'a'; break;
                case 'В': case 'в': ch = 'b'; break;
                case 'Е': case 'е': ch = 'e'; break;
                case 'К': case 'к': ch = 'k'; break;
                case 'М': case 'м': ch = 'm'; break;
                case 'Н': case 'н': ch = 'h'; break;
                case 'О': case 'о': ch = 'o'; break;
                case 'Р': case 'р': ch = 'p'; break;
                case 'С': case 'с': ch = 'c'; break;
                case 'Т': case 'т': ch = 't'; break;
                case 'Х': case 'х': ch = 'x'; break;
                case 'У': case 'у': ch = 'y'; break;
                default: break;
            }
            b.append(ch);
        }
        return b.toString().toLowerCase(Locale.ROOT);
    }

    static String quote(CharSequence cs) {
        String s = cs == null ? "" : cs.toString();
        s = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "\\n").replace("\t", " ");
        if (s.length() > MAX_TEXT) {
            s = s.substring(0, MAX_TEXT) + "…";
        }
        return "\"" + s + "\"";
    }

    static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.toString().trim().isEmpty();
    }

    // ---------------------------------------------------------------- classification

    static boolean isList(View v) {
        return (v instanceof AdapterView && !(v instanceof AbsSpinner)) || isA(v, RECYCLER_VIEW);
    }

    static boolean isToggle(View v) {
        return isA(v, TOGGLE_STAND_IN);
    }

    static boolean isTextInputLayout(View v) {
        return isA(v, TEXT_INPUT_LAYOUT);
    }

    /** Checked state of a CompoundButton or of the ToggleButton stand-in; null if not checkable. */
    static Boolean checkedState(View v) {
        if (v instanceof CompoundButton) {
            return ((CompoundButton) v).isChecked();
        }
        if (isToggle(v)) {
            Object on = call(v, "isToggleOn");
            if (on instanceof Boolean) {
                return (Boolean) on;
            }
            // a stand-in without the getter: its state field
            for (String name : new String[]{"toggleOn", "on", "isOn", "checked", "mChecked"}) {
                for (Class<?> c = v.getClass(); c != null && c != View.class; c = c.getSuperclass()) {
                    try {
                        java.lang.reflect.Field f = c.getDeclaredField(name);
                        if (f.getType() == boolean.class) {
                            f.setAccessible(true);
                            return f.getBoolean(v);
                        }
                    } catch (NoSuchFieldException e) {
                        // look further up
                    } catch (Throwable t) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    static EditText editTextOf(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (isTextInputLayout(v)) {
            Object et = call(v, "getEditText");
            if (et instanceof EditText) {
                return (EditText) et;
            }
        }
        if (v instanceof ViewGroup) {
            // e.g. a wrapper with an id around one field
            List<EditText> found = new ArrayList<>();
            for (View c : visibleViews(v)) {
                if (c instanceof EditText) {
                    found.add((EditText) c);
                }
            }
            if (found.size() == 1) {
                return found.get(0);
            }
        }
        return null;
    }

    /** Text a user would read on the view (text, or the hint of an empty field), or null. */
    static CharSequence visibleText(View v) {
        if (isTextInputLayout(v)) {
            Object hint = call(v, "getHint");
            return hint instanceof CharSequence ? (CharSequence) hint : null;
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence t = tv.getText();
            if (isEmpty(t) && v instanceof EditText) {
                return tv.getHint();
            }
            return t;
        }
        return null;
    }

    // ---------------------------------------------------------------- one line per view

    /** The console line for one view (without indentation). */
    static String describe(View v) {
        String id = idName(v);
        StringBuilder sb = new StringBuilder(id == null ? "-" : id).append(' ').append(className(v));
        if (isTextInputLayout(v)) {
            Object hint = call(v, "getHint");
            if (hint instanceof CharSequence && !isEmpty((CharSequence) hint)) {
                sb.append(" hint=").append(quote((CharSequence) hint));
            }
            Object err = call(v, "getError");
            if (err instanceof CharSequence && !isEmpty((CharSequence) err)) {
                sb.append(" error=").append(quote((CharSequence) err));
            }
        } else if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence t = tv.getText();
            if (v instanceof EditText) {
                if (!isEmpty(t)) {
                    sb.append(' ').append(quote(t));
                } else {
                    CharSequence hint = tv.getHint();
                    if (isEmpty(hint)) {
                        hint = hintOfTextInputLayoutAround(v);
                    }
                    sb.append(" \"\"");
                    if (!isEmpty(hint)) {
                        sb.append(" hint=").append(quote(hint));
                    }
                }
            } else if (!isEmpty(t)) {
                sb.append(' ').append(quote(t));
            }
            CharSequence err = tv.getError();
            if (!isEmpty(err)) {
                sb.append(" error=").append(quote(err));
            }
        } else if (v instanceof AbsSpinner) {
            Object sel = ((AbsSpinner) v).getSelectedItem();
            if (sel != null) {
                sb.append(" selected=").append(quote(String.valueOf(sel)));
            }
        } else if (v instanceof ProgressBar) {
            ProgressBar pb = (ProgressBar) v;
            if (!pb.isIndeterminate()) {
                sb.append(" progress=").append(pb.getProgress()).append('/').append(pb.getMax());
            }
        }
        if (v instanceof ImageView) {
            android.graphics.drawable.Drawable d = ((ImageView) v).getDrawable();
            if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
                sb.append(" [image ").append(d.getIntrinsicWidth()).append('x').append(d.getIntrinsicHeight()).append(']');
            }
        }
        if (v instanceof ImageView || (!(v instanceof TextView) && !(v instanceof ViewGroup))) {
            CharSequence desc = v.getContentDescription();
            if (!isEmpty(desc)) {
                sb.append(" desc=").append(quote(desc));
            }
        }
        Boolean checked = checkedState(v);
        if (checked != null) {
            sb.append(checked ? " [checked]" : " [unchecked]");
        }
        if (!v.isEnabled()) {
            sb.append(" [disabled]");
        }
        return sb.toString();
    }

    private static CharSequence hintOfTextInputLayoutAround(View v) {
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (isTextInputLayout((View) p)) {
                Object hint = call(p, "getHint");
                return hint instanceof CharSequence ? (CharSequence) hint : null;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- trees

    /** Prints the visible tree under root (root included unless skipRoot). */
    static void printTree(PrintStream out, View root, int depth, boolean dialogMode, boolean skipRoot) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return;
        }
        int childDepth = depth;
        if (!skipRoot) {
            if (isList(root)) {
                printList(out, root, depth);
                return;
            }
            if (shouldPrint(root, dialogMode)) {
                out.println(indent(depth) + describe(root));
                childDepth = depth + 1;
            }
        }
        if (root instanceof ViewGroup && !(root instanceof AbsSpinner)) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTree(out, g.getChildAt(i), childDepth, dialogMode, false);
            }
        }
    }

    private static boolean shouldPrint(View v, boolean dialogMode) {
        String id = idName(v);
        boolean special = isTextInputLayout(v) || isToggle(v) || v instanceof AbsSpinner;
        if (dialogMode) {
            if (v instanceof TextView) {
                return v instanceof EditText || !isEmpty(((TextView) v).getText());
            }
            return special || v instanceof CompoundButton
                    || (!(v instanceof ViewGroup) && id != null && (v.isClickable() || v.hasOnClickListeners()));
        }
        if (v instanceof ViewGroup) {
            return special || id != null;
        }
        if (id == null && (v.getClass() == View.class || v instanceof Space)) {
            return false; // dividers and spacers
        }
        return true;
    }

    private static void printList(PrintStream out, View list, int depth) {
        List<View> rows = rowsOf(list);
        out.println(indent(depth) + describe(list) + " (" + rows.size() + " rows shown"
                + (list instanceof AdapterView && ((AdapterView<?>) list).getAdapter() != null
                ? " of " + ((AdapterView<?>) list).getAdapter().getCount() : "")
                + ")");
        for (View row : rows) {
            out.println(indent(depth + 1) + "[" + rowPosition(list, row) + "] " + rowSummary(row));
        }
    }

    static List<View> rowsOf(View list) {
        List<View> rows = new ArrayList<>();
        if (list instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) list;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c.getVisibility() == View.VISIBLE) {
                    rows.add(c);
                }
            }
        }
        return rows;
    }

    static int rowPosition(View list, View row) {
        if (list instanceof AdapterView) {
            try {
                return ((AdapterView<?>) list).getPositionForView(row);
            } catch (Throwable t) {
                return -1;
            }
        }
        Object pos = call(list, "getChildAdapterPosition", row);
        return pos instanceof Integer ? (Integer) pos : -1;
    }

    static View rowAt(View list, int position) {
        for (View row : rowsOf(list)) {
            if (rowPosition(list, row) == position) {
                return row;
            }
        }
        return null;
    }

    static String rowSummary(View row) {
        List<String> parts = new ArrayList<>();
        for (View v : visibleViews(row)) {
            String id = idName(v);
            StringBuilder p = new StringBuilder();
            if (v instanceof TextView && !isEmpty(((TextView) v).getText())) {
                if (id != null) {
                    p.append(id).append('=');
                }
                p.append(quote(((TextView) v).getText()));
            } else if (!(v instanceof ViewGroup) && id != null && (v.isClickable() || v.hasOnClickListeners())) {
                p.append(id).append("[button]");
            }
            Boolean checked = checkedState(v);
            if (checked != null) {
                if (p.length() == 0) {
                    p.append(id == null ? className(v) : id);
                }
                p.append(checked ? "[checked]" : "[unchecked]");
            }
            if (p.length() > 0) {
                if (!v.isEnabled()) {
                    p.append("[disabled]");
                }
                parts.add(p.toString());
            }
        }
        return parts.isEmpty() ? "(" + className(row) + ")" : String.join(" | ", parts);
    }

    /** All visible views under root, root first, depth-first (list rows included). */
    static List<View> visibleViews(View root) {
        List<View> acc = new ArrayList<>();
        collect(root, acc);
        return acc;
    }

    private static void collect(View v, List<View> acc) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        acc.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), acc);
            }
        }
    }

    static String indent(int depth) {
        return "  ".repeat(Math.max(0, depth));
    }
}
