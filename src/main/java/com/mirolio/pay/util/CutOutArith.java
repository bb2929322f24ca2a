package com.mirolio.pay.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Holds static wrappers over Arith, plus variants that truncate to two decimals instead of
 * rounding.
 */
public class CutOutArith {

    // 默认除法运算精度
    private static final int DEF_DIV_SCALE = 10;


    // 这个类不能实例化
    private CutOutArith() {
    }

    //字符串转double
    public static double strPreDou(String s) {
        return Arith.strPreDou(s);
    }

    /**
     * 提供精确的加法运算。
     *
     * @param v1 被加数
     * @param v2 加数
     * @return 两个参数的和
     */

    public static double add(double v1, double v2) {
        return Arith.add(v1, v2);
    }

    /**
     * 提供精确的减法运算。
     *
     * @param v1 被减数
     * @param v2 减数
     * @return 两个参数的差
     */

    public static double sub(double v1, double v2) {
        return Arith.sub(v1, v2);
    }

    /**
     * 提供精确的乘法运算。
     *
     * @param v1 被乘数
     * @param v2 乘数
     * @return 两个参数的积
     */

    public static double mul(double v1, double v2) {
        return Arith.mul(v1, v2);
    }

    /**
     * 提供（相对）精确的除法运算，当发生除不尽的情况时，按默认精度
     * 处理，以后的数字四舍五入。
     *
     * @param v1 被除数
     * @param v2 除数
     * @return 两个参数的商
     */

    public static double div(double v1, double v2) {
        return Arith.div(v1, v2, DEF_DIV_SCALE);
    }

    /**
     * 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指
     * 定精度，以后的数字四舍五入。
     *
     * @param v1    被除数
     * @param v2    除数
     * @param scale 表示表示需要精确到小数点以后几位。
     * @return 两个参数的商
     */

    public static double div(double v1, double v2, int scale) {
        return Arith.div(v1, v2, scale);
    }

    /**
     * 提供（相对）精确的除法运算。当发生除不尽的情况时，按默认精度
     * 处理，以后的数字采用截取，不采用四舍五入处理
     *
     * @param v1 被除数
     * @param v2 除数
     * @return 两个参数的商
     */
    public static double cutOutDiv(double v1, double v2) {
        // Divides at 10 places, then truncates to 2. For example, 10 / 3 gives 3.3333333333,
        // returned as 3.33.
        double quotient = Arith.div(v1, v2, DEF_DIV_SCALE);
        String str = calculateProfit(quotient);
        return strPreDou(str);
    }


    /**
     * 提供精确的小数位四舍五入处理。
     *
     * @param v     需要四舍五入的数字
     * @param scale 小数点后保留几位
     * @return 四舍五入后的结果
     */

    public static double round(double v, int scale) {
        return Arith.round(v,scale);
    }

    /**
     * 提供精确的小数位四舍五入处理   小数采用截取，不采用四舍五入处理
     *
     * @param v 需要四舍五入的数字
     * @return 四舍五入后的结果
     */

    public static double cutOutRound(double v) {
        // Rounds at 10 places, then truncates to 2, so 2.679 becomes 2.67.
        double rounded = Arith.round(v, DEF_DIV_SCALE);
        String str = calculateProfit(rounded);
        return strPreDou(str);
    }



    /**
     * Formats with seven decimals (DecimalFormat rounds at that place), then keeps two digits
     * after the point. For example, 0.5 formats as ".5000000", gets a leading zero, and returns
     * "0.50".
     */
    public static String calculateProfit(double  profit){  //分润截取保留2位小数
        DecimalFormat format = new DecimalFormat("#.0000000", new DecimalFormatSymbols(Locale.US));
        String result = format.format(profit);
        if(".".equals(result.substring(0,1))){
            result = "0"+result;
        }
        return result.substring(0,firstIndexOf (result,".")+3);	//使用截取方式计算利润，保证数据精确
    }

    /**
     * Returns the start index of dist in source, or -1. With the seven-decimal format the point is
     * never the last character, so it is always found.
     */
    public static int firstIndexOf(String source,String dist){
        for(int i=0;i<source.length()-dist.length();i++){
            int j = 0;
            while(j<dist.length()&&source.charAt(i+j)==dist.charAt(j)){	//时间复杂度为O(m*n)
                j++;
            }
            if(j==dist.length()){
                return i;
            }
        }
        return -1;
    }

}
