package it.dordalix.booktab.element;

import android.content.ClipData;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import it.dordalix.booktab.R;
import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.interfaces.ExerciseInterface;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.view.FlowLayout;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;
import java.lang.ref.WeakReference;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class SheetExercise implements
        ExerciseInterface,
        OnResizableViewActionListener,
        OnVideoPlayerActionListener,
        ResourceMissingInterface,
        ReloadSheetInterface,
        PDFReader.PDFReaderListener{

    private GestureDetector mFlingDetector;

    private Context mContext;

    private RelativeLayout mRelativeLayout;

    private float mScaleFactor = 1.0F;

    // Variabili validatore
    private boolean mDraggableChanged = false;

    @SuppressWarnings("deprecation")
    class MyDragListener implements View.OnDragListener {

        private boolean catchAll = false;
        /**
         * Set only by the exercise-based constructors.
         */
        private DraggableExercise draggableExercise;

        private boolean feedback;
        private boolean multiple;

        /**
         * A catch-all listener has no exercise, so feedback and multiple stay false. Only its
         * catchAll branch of ACTION_DROP dereferences nothing exercise-related.
         */
        public MyDragListener(boolean all) {
            catchAll = all;
        }
        public  MyDragListener(DraggableExercise exercise, Target target) {
            this.draggableExercise = exercise;

            feedback = draggableExercise.isFeedback();
            multiple = target.isMultiple();
        }
        public MyDragListener(DraggableExercise exercise, boolean multiple) {
            this.draggableExercise = exercise;

            feedback = draggableExercise.isFeedback();
            this.multiple = multiple;
        }

        @Override
        public boolean onDrag(View v, DragEvent event) {
            final int action = event.getAction();

            final View view = (View) event.getLocalState();
            switch(action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    Log.d("BOOKTAB", "onDrag" + v.getClass().getCanonicalName());

                    // A non-multiple container holds at most one element. If it is already
                    // occupied, returning false at drag start opts it out of every later event of
                    // this drag, including the drop.
                    if (v instanceof LinearLayout) {
                        LinearLayout layout = (LinearLayout) v;
                        if(!multiple) {
                            if(layout.getChildCount() > 0) {
                                return false;
                            }
                        }
                    }
                    if (v instanceof FlowLayout) {
                        FlowLayout layout = (FlowLayout) v;

                        if(!multiple) {
                            if(layout.getChildCount() > 0) {
                                return false;
                            }
                        }
                    }
                // ACTION_DRAG_STARTED falls through to here and breaks, so a container that did
                // not refuse above returns true and goes on receiving events for this drag.
                case DragEvent.ACTION_DRAG_EXITED :
                    break;
                case DragEvent.ACTION_DROP:
                    if(catchAll) {
                        DraggableElement draggableElement = (DraggableElement) view.getTag();
                        if(draggableElement != null) {
                            ViewGroup fromParent = (ViewGroup) view.getParent();
                            // A view whose parent is already the free RelativeLayout is refused,
                            // so it is not re-added to the layout it sits in.
                            if(fromParent instanceof RelativeLayout) {
                                return false;
                            }
                            fromParent.removeView(view);

                            // Stored element coordinates are unscaled. For example, x = 100 with
                            // mScaleFactor 1.5 gives a leftMargin of 150 px.
                            int x = (int) (draggableElement.getX() * mScaleFactor);
                            int y = (int) (draggableElement.getY() * mScaleFactor);
                            RelativeLayout.LayoutParams params;

                            if (view instanceof ImageView) {
                                // ImageViews must carry Integer tags under these ids. Otherwise
                                // the cast or unboxing throws.
                                int w = (int) view.getTag(R.id.original_w_pos);
                                int h = (int) view.getTag(R.id.original_h_pos);

                                params = new RelativeLayout.LayoutParams(w, h);
                            } else {
                                params = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                            }

                            params.leftMargin = x;
                            params.topMargin = y;
                            // Add the new element to the Screen
                            mRelativeLayout.addView(view, params);
                            // Make the item Visible
                            view.setVisibility(View.VISIBLE);
                            // Marks the exercise as modified for the validator.
                            mDraggableChanged = true;

                        } else {
                            return false;
                        }
                    } else {
                        // Without feedback, any drop is accepted and moved without checking
                        // correctness.
                        if(feedback) {
                            if(draggableExercise.getVersion() == 1) {
                                // In version 1, source and target tags are plain Strings, and a
                                // drop is accepted only when they are equal. A wrong answer shows
                                // a toast and rejects the drop.
                                if (!((String) view.getTag()).equals((String) v.getTag())) {
                                    Toast.makeText(mContext, R.string.error_wrong_answer, Toast.LENGTH_SHORT).show();

                                    return false;
                                } else {
                                    mDraggableChanged = true;
                                }
                            } else if(draggableExercise.getVersion() == 2) {
                                // In version 2, the target tag is a Target and the element tag is
                                // a DraggableElement. The drop is accepted only if the target's id
                                // is among the element's allowed targets.
                                Target target = (Target) v.getTag();

                                boolean find = false;
                                DraggableElement draggableElement = (DraggableElement) view.getTag();
                                for(Integer targetId: draggableElement.getTargets()) {
                                    if(target.getId() == targetId.intValue()) {
                                        find = true;
                                        break;
                                    }
                                }
                                if(!find) {
                                    Toast.makeText(mContext, R.string.error_wrong_answer, Toast.LENGTH_SHORT).show();

                                    return false;
                                } else {
                                    mDraggableChanged = true;
                                }
                            }
                        }

                        // Dropped, reassign Item to ViewGroup
                        ViewGroup fromParent = (ViewGroup) view.getParent();
                        // A view must be detached from its old parent before addView, or addView
                        // throws.
                        fromParent.removeView(view);
                        ViewGroup container = (ViewGroup) v;
                        container.addView(view);
                        view.setVisibility(View.VISIBLE);
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // A drag that was not accepted anywhere leaves the source view invisible from
                    // the touch handler. This restores it. The change is posted, so it runs after
                    // the current drag event has been dispatched.
                    if(!event.getResult() && !view.isShown()) {
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                default:
                    break;
            }
            // Every other event, including a drag start that was not refused, is accepted.
            return true;
        }
    }

    private final class ItemDraggableListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.startDrag(ClipData.newPlainText("", ""),
                        new View.DragShadowBuilder(v), v, 0);
                // The original is hidden so only the shadow moves. It becomes visible again on a
                // successful drop or in ACTION_DRAG_ENDED.
                v.setVisibility(View.INVISIBLE);

                return true;
            } else {
                return false;
            }
        }
    }

    static class PageHandler extends Handler {
        static final int MSG_SPINNER_RESET = 1;
        /**
         * A weak reference lets the sheet be collected even while messages are still queued on
         * this handler.
         */
        private final WeakReference<SheetExercise> mTarget;

        PageHandler(SheetExercise service) {
            mTarget = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            SheetExercise service = mTarget.get();
            Bundle data = msg.getData();

            switch(msg.what) {
                case MSG_SPINNER_RESET:
                    // The sheet may already have been collected
                    if (service != null) {
                        // arg1 carries the spinner index and arg2 the position. A message without
                        // the "reset" extra is treated as false.
                        service.setSpinnerPosition(msg.arg1, msg.arg2, data.getBoolean("reset",false));
                    }
                    break;
            }
        }

        public void sendSpinnerPosition(int idx, int position, boolean reset) {
            Message m = new Message();
            m.what = PageHandler.MSG_SPINNER_RESET;
            m.arg1 = idx;
            m.arg2 = position;
            Bundle b = new Bundle();
            b.putBoolean("reset", reset);
            m.setData(b);
            sendMessage(m);
        }
    }

    /**
     * Forwards touch events to the fling detector
     */
    private class SlideTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consumes the touch only when the fling detector handles it.
            return mFlingDetector.onTouchEvent(event);
        }
    }
}
