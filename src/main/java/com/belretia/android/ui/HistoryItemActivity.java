/*
 * Shows one past order, loaded from the local database by the server id passed in the intent, with
 * its address, its driver and an editable review. onCreate fills the screen. It either shows the
 * driver details at once through updateOrder, or hides them and asks OrderManager for a status
 * refresh that may reveal them later. The close button saves a changed review locally, sends it
 * through ApiFacade without waiting for the answer, and closes the screen.
 */
package com.belretia.android.ui;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.belretia.android.R;
import com.belretia.android.models.Order;
import com.belretia.android.network.ApiFacade;
import com.belretia.android.network.OrderManager;
import com.belretia.android.ui.pics.CircleTransform;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

public class HistoryItemActivity extends AppCompatActivity {
    private TextView txtStreet;
    /**
     * Order looked up in onCreate; updateOrder and every listener read it, so it must be set
     * before any of them run.
     */
    private Order order;
    private View containerDriver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_item);
        // -1 is the fallback when no order_id extra was passed; in that case none of the views
        // below are set up and the screen keeps its bare layout.
        long order_id = getIntent().getLongExtra("order_id", -1);
        if(order_id != -1) {
            // Looks the order up by its server id, not the local row id; the lines below
            // dereference the result directly.
            order = new Select().from(Order.class).where("serverId = ?", order_id).executeSingle();
            containerDriver = findViewById(R.id.container_driver);
            containerDriver.setVisibility(View.VISIBLE);

            findViewById(R.id.txtArriveTime).setVisibility(View.GONE);
            txtStreet = (TextView)findViewById(R.id.txtStreet);
            txtStreet.setText(order.getAddress().getAddressLine());

            // A driver id above zero means a driver is assigned, so the panel can be filled from
            // fields already stored on the order.
            if(order.getDriverId() != null && order.getDriverId() > 0){
                updateOrder();
            } else {
                containerDriver.setVisibility(View.GONE);
                // The panel stays hidden until the status request reports back.
                OrderManager.getInstance().requestStatus(order, new OrderManager.ParamRunnable() {
                    @Override
                    public void run(Object param) {
                        // Shows the panel only when the callback passes 0 and the same order
                        // object now carries a positive driver id.
                        if((int)param == 0 &&( order.getDriverId() != null && order.getDriverId() > 0)){
                            containerDriver.setVisibility(View.VISIBLE);
                            updateOrder();
                        }
                    }
                });
            }


            final EditText text = (EditText)findViewById(R.id.editReview);
            final RatingBar bar = (RatingBar)findViewById(R.id.ratingFinal);
            text.setText(order.getComment());
            // A missing stored rating shows as zero stars.
            if(order.getRate() == null) bar.setRating(0);
            else bar.setRating(order.getRate());


            findViewById(R.id.btnCloseResults).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Nothing is saved or sent when the rating is zero and the text is empty; the
                    // screen closes either way.
                    if(bar.getRating() > 0 || text.getText().length()>0){
                        order.setComment(text.getText().toString());
                        order.setRate(bar.getRating());
                        order.save();

                        // The rating is truncated for the request, so 3.5 stars is stored locally
                        // as 3.5 but sent as 3.
                        ApiFacade.getInstance().setReview(order, (int)bar.getRating(), text.getText().toString(), new ApiFacade.APIListener() {
                            @Override
                            public void onResult(JsonObject object) {

                            }

                            @Override
                            public void onError(Exception e, JsonObject error) {

                            }
                        });
                    }
                    // Runs right after the request is issued, so the screen closes without waiting
                    // for its result.
                    finish();
                }
            });



        }
    }

    /**
     * Fills the driver panel from the order's stored driver fields and wires its call button;
     * callers make the panel visible themselves.
     */
    private void updateOrder(){
        try {
            // The photo is loaded only for a non-empty URL and is cropped by CircleTransform;
            // otherwise the image view keeps what the layout gives it.
            if(order.getDriverPhoto()!=null && order.getDriverPhoto().length() > 0) {
                Picasso.with(this)
                        .load(order.getDriverPhoto()).transform(new CircleTransform())
                        .into((ImageView) containerDriver.findViewById(R.id.igmDriverPhoto));

            }

            TextView driverName = ((TextView) containerDriver.findViewById(R.id.txtDriverName));
            TextView driverCar = ((TextView) containerDriver.findViewById(R.id.txtDriverCar));
            TextView txtDriverRatingCount = (TextView) containerDriver.findViewById(R.id.txtDriverRatingCount);
            RatingBar rating = (RatingBar) containerDriver.findViewById(R.id.driverRating);

            driverName.setText(order.getDriverName());
            // Car title and plate number are shown on two lines.
            driverCar.setText(order.getDriverCarTitle() + "\n" + order.getDriverCarNumber());
            txtDriverRatingCount.setText("");
            rating.setRating(order.getDriver_rate());



            containerDriver.findViewById(R.id.igmCall).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // CALL_PHONE is requested at tap time, and the call intent is built only when
                    // the grant result is true.
                    new RxPermissions(HistoryItemActivity.this)
                            .request(Manifest.permission.CALL_PHONE)
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean granted) throws Exception {
                                    if(granted != null && granted) {
                                        // Dials directly with ACTION_CALL and a tel: URI built
                                        // from the driver's stored phone.
                                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + order.getDriverPhone()));
                                        try {
                                            startActivity(intent);
                                        } catch (Exception ex) {

                                        }
                                    }
                                }
                            });
                }
            });

        }catch (Exception ex){

        }
    }
}
