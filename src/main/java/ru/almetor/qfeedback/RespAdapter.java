/*
 * Lists one level of the response tree and turns a tap on a row into either a step into that group
 * or an answer sent to the server. A leaf tap sends the item through NetCommander with the user id
 * and net property held by ResponseList, bumps its trial counter and then restarts AFeedback at
 * the root; an item that needs a comment asks for it in a dialog first. A background Closer waits
 * 45 seconds and then does the same restart, so an idle level returns to the root. goBacker starts
 * that timer and cancelBack stops it.
 */
package ru.almetor.qfeedback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.LinkedList;

import ru.almetor.qsystem.common.NetCommander;
import ru.almetor.qsystem.common.exceptions.QException;
import ru.almetor.qsystem.server.model.response.QRespItem;

public class RespAdapter extends BaseAdapter {

    /**
     * The pending Closer, or null if none was started.
     */
    private AsyncTask closer;
    /**
     * Time of the last accepted tap, for the two-second debounce in onResponse.
     */
    private long lastTapTime = 0;
    /**
     * The comment dialog, kept so Closer can dismiss it on timeout.
     */
    private AlertDialog dlg = null;

    public void goBacker() {
        closer = new Closer().execute();
    }

    public void cancelBack() {
        if (closer != null)
            closer.cancel(true);
    }

    AFeedback ctx;
    LinkedList<QRespItem> objects;
    LayoutInflater lInflater;
    final ListView listView;
    final Button btnBack;

    public RespAdapter(AFeedback context, LinkedList<QRespItem> items) {
        ctx = context;
        objects = items;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Views are looked up on the activity, so the adapter must be built after AFeedback has
        // set its content view.
        listView = ctx.findViewById(R.id.listView);

        btnBack = ctx.findViewById(R.id.btnBack);


    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final QRespItem p = getRespItem(position);

        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.response, parent, false);
        }
        String txt = p.getHTMLText();
        // After more than 10 sent answers, every row shows a trial notice instead of its caption.
        if (ResponseList.getInstance().getTrial() > 10) {
            txt = "<html>Trial version. Help to QSystem and buy this app on store.yandex.com";
        }
        ((WebView) view.findViewById(R.id.wvCaption)).loadDataWithBaseURL(null, txt, "text/html", "UTF-8", null);
        view.findViewById(R.id.wvCaption).setBackgroundColor(Color.TRANSPARENT);
        ((ImageView) view.findViewById(R.id.img)).setImageResource(p.isLeaf() ? R.drawable.select : R.drawable.group);

        // The row click and the web view touch both lead to onResponse; if both fire for one tap,
        // the two-second debounce there lets only one through.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResponse(p, (ListView) v.getParent());
            }
        });

        final WebView webView = view.findViewById(R.id.wvCaption);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a lifted finger is a tap; a scroll that the list takes over ends in a cancel.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    onResponse(p, (ListView) v.getParent().getParent());
                // Returning false leaves the event to the web view. v.getParent().getParent() is
                // taken as the ListView, which holds only while the web view is a direct child of
                // the row's root view.
                return false;
            }
        });

        webView.setVerticalScrollBarEnabled(false);


        return view;
    }

    // ответ по позиции
    private QRespItem getRespItem(int position) {
        return (QRespItem) getItem(position);
    }

    private void onResponse(final QRespItem p, final ListView lvMain) {
        // Taps within 2000 ms of the last accepted one are ignored; e.g. a tap 1500 ms after the
        // previous one does nothing and leaves lastTapTime unchanged.
        if (lvMain != null && p != null && (System.currentTimeMillis() - lastTapTime) >= 2000) {
            lastTapTime = System.currentTimeMillis();
            if (p.isLeaf()) {
                if (p.isInput_required()) {
                    // Restarts the 45-second timeout so that an unanswered dialog is closed by
                    // Closer before it returns to the root.
                    if (closer != null)
                        closer.cancel(true);
                    closer = new Closer().execute();

                    final EditText etCmt = new EditText(ctx);
                    etCmt.setInputType(InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);

                    RespAdapter.this.dlg =
                            new AlertDialog.Builder(ctx)
                                    .setTitle(R.string.comments)
                                    .setMessage(Html.fromHtml(p.getInput_caption()))
                                    .setView(etCmt)
                                    .setPositiveButton(R.string.send_comments, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Toast toast = Toast.makeText(ctx,
                                                    Html.fromHtml(p.getHTMLText())
                                                    , Toast.LENGTH_SHORT);
                                            toast.show();

                                            // The comment travels in p.data for the send and is
                                            // cleared afterwards, because the item object stays in
                                            // the shared tree and is reused.
                                            p.data = etCmt.getText().toString();
                                            try {
                                                // A failed send is only logged. The trial count
                                                // rises only when the send returns normally, and the
                                                // screen resets either way.
                                                NetCommander.setResponseAnswer(ResponseList.getInstance().getNetProperty(), p, ResponseList.getInstance().getUserId(), null, null, "");
                                                ResponseList.getInstance().trial();
                                            } catch (QException ex) {
                                                Log.e("QFeedback", ex.getMessage());
                                            }
                                            p.data = "";
                                            goBack();
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Toast toast = Toast.makeText(ctx,
                                            Html.fromHtml(p.getHTMLText())
                                            , Toast.LENGTH_SHORT);
                                    toast.show();
                                    // Cancel still sends the answer, only with empty comment text.
                                    p.data = "";
                                    try {
                                        NetCommander.setResponseAnswer(ResponseList.getInstance().getNetProperty(), p, ResponseList.getInstance().getUserId(), null, null, "");
                                        ResponseList.getInstance().trial();
                                    } catch (QException ex) {
                                        Log.e("QFeedback", ex.getMessage());
                                    }
                                    goBack();
                                }
                            }).show();

                } else {

                    Toast toast = Toast.makeText(ctx,
                            Html.fromHtml(p.getHTMLText())
                            , Toast.LENGTH_SHORT);
                    toast.show();
                    try {
                        NetCommander.setResponseAnswer(ResponseList.getInstance().getNetProperty(), p, ResponseList.getInstance().getUserId(), null, null, "");
                        ResponseList.getInstance().trial();
                    } catch (QException ex) {
                        Log.e("QFeedback", ex.getMessage());
                    }
                    p.data = "";
                    goBack();
                }
            } else {
                // Stepping into a group: the old timer is stopped and the back button shown. The
                // new adapter from getAdapter starts its own 45-second Closer, because a child
                // group is not the root.
                cancelBack();
                ctx.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
                lvMain.setAdapter(ResponseList.getInstance().getAdapter(ctx, p));
            }
        }
    }

    /**
     * Restarts AFeedback, which reloads the root level; the timer is stopped first so it cannot
     * trigger a second restart.
     */
    private void goBack() {
        cancelBack();
        final Intent intent = new Intent(ctx, AFeedback.class);
        ctx.startActivity(intent);
    }

    /**
     * A cancel interrupts the sleep, and a cancelled AsyncTask skips onPostExecute, so no restart
     * follows.
     */
    private class Closer extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                Thread.sleep(45000);
            } catch (InterruptedException ignore) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Runs on the UI thread after the wait; an open comment dialog is dismissed, with a
            // half-second pause, before the restart.
            if (RespAdapter.this.dlg != null && RespAdapter.this.dlg.isShowing()) {
                RespAdapter.this.dlg.cancel();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignore) {
                }
            }
            goBack();
        }
    }
}
