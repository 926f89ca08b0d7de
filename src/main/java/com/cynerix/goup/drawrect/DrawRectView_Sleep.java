/*
 * Draws a sleep timeline as narrow vertical bars, each standing for five minutes, taken from a
 * BLEData_Sleep record in a fixed order: deep sleep, then light sleep, then awake. Positions are
 * worked out in a fixed design space and multiplied by the two scale factors given to the
 * constructor, so the caller chooses scales that fit the view's real size. Each draw starts from
 * fresh local copies of the record's times, so redrawing always gives the same picture.
 */
package com.cynerix.goup.drawrect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.cynerix.goup.ble.BLEData_Sleep;

public class DrawRectView_Sleep extends View {

	// 繪圖高度比例
	private float draw_scale_height;

	// 繪圖寬度比例
	private float draw_scale_width;

    private BLEData_Sleep sleep_data;

    /**
     * The scales turn design units into pixels: every x value is multiplied by draw_scale_width
     * and every y value by draw_scale_height.
     */
    public DrawRectView_Sleep(Context context, float draw_scale_height, float draw_scale_width, BLEData_Sleep sleep_data) {

        super(context);

        this.draw_scale_height = draw_scale_height;

        this.draw_scale_width = draw_scale_width;

        this.sleep_data = sleep_data;

    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        Paint  paint;

        paint = new Paint();   // 建立一個畫筆
        paint.setStrokeWidth(0); // 設定畫筆的粗細

        // 宣告深睡時間變數
        byte deep_sleep_time_hour = 0, deep_sleep_time_min = 0;

        // 宣告淺睡時間變數
        byte light_sleep_time_hour = 0, light_sleep_time_min = 0;

        // 宣告醒來時間變數
        byte wake_up_time_hour = 0, wake_up_time_min = 0;

        // 讀取睡眠資料的各段時間
        deep_sleep_time_hour = sleep_data.Get_deep_sleep_time_hour();

        deep_sleep_time_min = sleep_data.Get_deep_sleep_time_min();

        light_sleep_time_hour = sleep_data.Get_light_sleep_time_hour();

        light_sleep_time_min = sleep_data.Get_light_sleep_time_min();

        wake_up_time_hour = sleep_data.Get_wake_up_time_hour();

        // The loop below steps x through 36, 39, ..., 555, which gives 174 slots 3 units wide; at
        // most 174 × 5 = 870 minutes (14.5 hours) can be drawn, and any time beyond that is cut
        // off.
        wake_up_time_min = sleep_data.Get_wake_up_time_min();

        // 宣告睡眠時間繪圖位置
        float draw_graph = 0;

        // 繪圖初始位置
        draw_graph = 36.0f; // X 軸

        // 宣告一個迴圈，繪圖(固定每次繪圖時間)
        while (draw_graph < 556) {

            // 假如深睡時間不為 0
            if (deep_sleep_time_hour != 0 || deep_sleep_time_min != 0) {

                // 分鐘減5
                deep_sleep_time_min -= 5;

                // 假如剩餘時間小於 0
                if (deep_sleep_time_min < 0) {

                    // 假如深睡時間大於 0
                    if (deep_sleep_time_hour > 0) {

                        // 小時減 1(借位)
                        deep_sleep_time_hour--;

                        // 進位剩餘時間(60分鐘換算)
                        deep_sleep_time_min += 60;

                    } else { // 否則

                        // 設定 為 0
                        deep_sleep_time_hour = deep_sleep_time_min = 0;

                    }

                }

                // Each slot uses up five minutes of the first phase that still has time left, and
                // a last partial chunk still gets a full bar. For example, 1 h 2 min becomes
                // (0,57), (0,52) … (0,2); then 2 − 5 gives −3 with no hour left to borrow, so it
                // is set to (0,0), for 13 bars in all.
                paint.setColor(getResources().getColor(android.R.color.holo_blue_dark));

                // 繪製矩形
                canvas.drawRect(draw_graph * draw_scale_width, 100 * draw_scale_height, (draw_graph + 3) * draw_scale_width, 400 * draw_scale_height, paint);

            } else if (light_sleep_time_hour != 0 || light_sleep_time_min != 0) { // 否則假如淺睡時間不為 0

                // 分鐘減5
                light_sleep_time_min -= 5;

                // 假如剩餘時間小於 0
                if (light_sleep_time_min < 0) {

                    // 假如淺睡時間大於 0
                    if (light_sleep_time_hour > 0) {

                        // 小時減 1(借位)
                        light_sleep_time_hour--;

                        // 進位剩餘時間(60分鐘換算)
                        light_sleep_time_min += 60;

                    } else { // 否則

                        // 設定 為 0
                        light_sleep_time_hour = light_sleep_time_min = 0;

                    }

                }

                // Every bar ends at y 400. Deep-sleep bars start at 100, light-sleep bars at 175
                // and awake bars at 325, so deeper sleep draws a taller bar.
                paint.setColor(getResources().getColor(android.R.color.holo_blue_light));

                // 繪製矩形
                canvas.drawRect(draw_graph * draw_scale_width, 175 * draw_scale_height, (draw_graph + 3) * draw_scale_width, 400 * draw_scale_height, paint);

            } else { // 否則

                // Once all three phases reach zero, the remaining slots draw nothing, but the loop
                // still runs to the end of the axis.
                if (wake_up_time_hour != 0 || wake_up_time_min != 0) {

                    // 分鐘減5
                    wake_up_time_min -= 5;

                    // 假如剩餘時間小於 0
                    if (wake_up_time_min < 0) {

                        // 假如醒來時間大於 0
                        if (wake_up_time_hour > 0) {

                            // 小時減 1(借位)
                            wake_up_time_hour--;

                            // 進位剩餘時間(60分鐘換算)
                            wake_up_time_min += 60;

                        } else { // 否則

                            // 設定 為 0
                            wake_up_time_hour = wake_up_time_min = 0;

                        }

                    }

                    paint.setColor(getResources().getColor(android.R.color.holo_orange_light));

                    // 繪製矩形
                    canvas.drawRect(draw_graph * draw_scale_width, 325 * draw_scale_height, (draw_graph + 3) * draw_scale_width, 400 * draw_scale_height, paint);
                }
            }

            // X 軸值增加
            draw_graph += 3;

        }
    }
}
