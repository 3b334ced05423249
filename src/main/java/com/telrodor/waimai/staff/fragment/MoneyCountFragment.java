/*
 * Fetches staff/tongji/money once when the view is built, then shows today's, weekly, monthly and
 * total earnings plus two line charts. The success callback refills the shared label and amount
 * lists and computes each series' peak into mWeekMax and mMonthMax. Only then does it call the two
 * chart builders, which read those lists and peaks, so the builders must run after that step. The
 * week chart plots the last seven items and the month chart plots all of them.
 */
package com.telrodor.waimai.staff.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.RequestParams;

import com.telrodor.waimai.staff.BaseFragment;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.model.Data;
import com.telrodor.waimai.staff.model.DataInfos;
import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpUtil;
import com.telrodor.waimai.staff.untils.Utils;
import com.telrodor.waimai.staff.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class MoneyCountFragment extends BaseFragment{

  //周、月收入曲线
  private LineChartView mMoneyWeekLine;
  private LineChartView mMoneyMonthLine;

  private TextView mTodayMoney;
  private TextView mWeekMoney;
  private TextView mMonthMoney;
  private TextView mAccumulateMoney;

  /**
   * weekLabel and weekData stay index-aligned: entry i of each describes the same item and becomes
   * chart point i.
   */
  private LinkedList<String> weekLabel = new LinkedList<String>();
  //最近一周金额
  private LinkedList<Float> weekData = new LinkedList<Float>();

  /**
   * Index-aligned with monthData in the same way as the week pair.
   */
  private LinkedList<String> monthLabel = new LinkedList<String>();
  //最近一个月金额
  private LinkedList<Float> monthData = new LinkedList<Float>();

  private LineChartData lineData;
  private LineChartData lineMonthData;
  private TextView mLabelTv;

  /**
   * Peak amounts, set in onSuccesOperation before the chart builders use them to size the y axis.
   */
  private float mWeekMax = 0;
  private float mMonthMax = 0;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_money_count,null);
    initView(view);
    return view;
  }


  private void initView(View view) {
    //周
    mMoneyWeekLine = (LineChartView) view.findViewById(R.id.money_line_week);
    //月
    mMoneyMonthLine = (LineChartView) view.findViewById(R.id.money_line_month);

    //收入情况
    mTodayMoney = (TextView) view.findViewById(R.id.tv_today_money);
    mWeekMoney = (TextView) view.findViewById(R.id.tv_week_money);
    mMonthMoney = (TextView) view.findViewById(R.id.tv_month_money);
    mAccumulateMoney = (TextView) view.findViewById(R.id.tv_accumulate_money);
    // Requested once per view creation; nothing else on this screen refetches.
    requestOrder("staff/tongji/money");
  }

  private void generateInitialLineData() {
    // Each point uses its list index as x, so x runs from 0 to size-1, and each label comes from
    // the same index of weekLabel.
    int numValues =weekData.size();
    List<AxisValue> axisValues = new ArrayList<AxisValue>();
    List<PointValue> values = new ArrayList<PointValue>();
    for (int i = 0; i < numValues; ++i) {
      values.add(new PointValue(i, weekData.get(i)));
      axisValues.add(new AxisValue(i).setLabel(weekLabel.get(i)));
    }

    Line line = new Line(values);
    line.setPointRadius(3);
    line.setColor(getResources().getColor(R.color.theme_color)).setCubic(false);

    List<Line> lines = new ArrayList<Line>();
    lines.add(line);

    lineData = new LineChartData(lines);
    lineData.setAxisXBottom(new Axis(axisValues).setHasLines(true));
    // setMaxLabelChars(3) limits the width reserved for y-axis labels to three characters.
    lineData.setAxisYLeft(new Axis().setHasLines(true).setMaxLabelChars(3));

    line.setStrokeWidth(2);

    mMoneyWeekLine.setLineChartData(lineData);
    mMoneyWeekLine.setVisibility(View.VISIBLE);
    mMoneyWeekLine.setViewportCalculationEnabled(true);

    // And set initial max viewport.
    final Viewport v = new Viewport(0, mWeekMax+2, 6, 0);
    mMoneyWeekLine.setMaximumViewport(v);
    mMoneyWeekLine.setCurrentViewport(v);

    // Only horizontal zoom is allowed, so the y range set above stays fixed while the user zooms.
    mMoneyWeekLine.setZoomType(ZoomType.HORIZONTAL);
  }

  private void generateMonthInitialLineData() {
    // Same construction as the week chart, over every item in monthData.
    int numValues =monthData.size();
    List<AxisValue> axisValues = new ArrayList<AxisValue>();
    List<PointValue> values = new ArrayList<PointValue>();
    for (int i = 0; i < numValues; ++i) {
      values.add(new PointValue(i, monthData.get(i)));
      axisValues.add(new AxisValue(i).setLabel(monthLabel.get(i)));
    }

    Line line = new Line(values);
    line.setPointRadius(3);
    line.setColor(getResources().getColor(R.color.theme_color)).setCubic(false);

    line.setStrokeWidth(2);

    List<Line> lines = new ArrayList<Line>();
    lines.add(line);

    lineMonthData = new LineChartData(lines);
    lineMonthData.setAxisXBottom(new Axis(axisValues).setHasLines(true));
    lineMonthData.setAxisYLeft(new Axis().setHasLines(true).setMaxLabelChars(3));

    mMoneyMonthLine.setLineChartData(lineMonthData);

    mMoneyMonthLine.setVisibility(View.VISIBLE);
    mMoneyMonthLine.setViewportCalculationEnabled(true);

    // And set initial max viewport.
    final Viewport v = new Viewport(0, mMonthMax+10, 31, 0);
    mMoneyMonthLine.setMaximumViewport(v);
    mMoneyMonthLine.setCurrentViewport(v);

    mMoneyMonthLine.setZoomType(ZoomType.HORIZONTAL);
  }

  public void requestOrder(String url) {
    // Every request here shows the loading dialog, and both the success and failure paths dismiss
    // it.
    ProgressHUD.showLoadingMessage(getContext(), getString(R.string.加载数据), false);
    RequestParams params = new RequestParams(this);
    HttpUtil.post(url,params,this);
  }

  @Override
  public void onSuccesOperation(String url, ApiResponse apiResponse) {
    switch (url){

      case "staff/tongji/money":
        ProgressHUD.dismiss();
        if (apiResponse.error.equals("0")){
          DataInfos infos = apiResponse.data;
          List<Data> items = infos.items;
          mTodayMoney.setText(infos.today_money);
          mWeekMoney.setText(infos.week_money);
          mMonthMoney.setText(infos.month_money);
          mAccumulateMoney.setText(infos.total_money);
          // Each reply rebuilds both series from scratch.
          weekLabel.clear();
          weekData.clear();
          monthLabel.clear();
          monthData.clear();
          // With no items, the switch is left early. The cleared lists are not charted, and both
          // charts keep whatever they last drew.
          if (items.size() == 0) {
            break;
          }

          // The last seven items (or fewer, if fewer came) form the week.
          for (int i = Math.max(0, items.size()-7); i < items.size(); i++){

            // substring(5) drops the first five characters of date, so a yyyy-MM-dd value becomes
            // MM-dd. A date shorter than five characters throws.
            String label = items.get(i).date.substring(5);
            //添加坐标轴标签
            weekLabel.add(label);
            // parseFloat throws on a money string that is not a number, which stops both charts
            // from being rebuilt.
            weekData.add(Float.parseFloat(items.get(i).money));
          }

          // Takes every item in reply order, so ten items give x values 0 through 9.
          for (int i = 0; i < items.size(); i++){
            String label = items.get(i).date.substring(5);
            //添加坐标轴标签
            monthLabel.add(label);
            monthData.add(Float.parseFloat(items.get(i).money));
          }
          // Seeded from the first element, so negative amounts still give the correct maximum.
          mWeekMax = weekData.get(0);
          for (int i = 0; i < weekData.size(); i++){
            if (weekData.get(i) > mWeekMax)
              mWeekMax = weekData.get(i);
          }
          mMonthMax = monthData.get(0);
          for (int i = 0; i < monthData.size(); i++){
            if (monthData.get(i) > mMonthMax){
              mMonthMax = monthData.get(i);
            }
          }
          //line mMoneyWeekLine
          generateInitialLineData();

          //line mMoneyMonthLine
          generateMonthInitialLineData();
        }else {
          // On a non-zero error code, the server's message is shown in a dialog and the figures
          // and charts are left untouched.
          Utils.tipDialog(getActivity(), apiResponse.message);
        }
        break;

      default:
        break;
    }
  }

  @Override
  public void onFailureOperation(String url) {
    ProgressHUD.dismiss();
    Toast.makeText(getContext(), "网络可能异常，请检查网络", Toast.LENGTH_SHORT).show();
  }

}
