/*
 * Turns digits into spoken Chinese numerals. numberToChinese writes a place unit after each
 * non-zero digit, folds each run of zeros into one 零, then trims and adjusts the text.
 * numberIncStrToChinese scans mixed text and converts each digit run through numberToChinese. It
 * reads digits after a dot one at a time and spells km and m as units.
 */
package com.belbetra.utils;

public class Digit2Cnchars {
    static String[] hanArr = new String[] {"零", "一", "二", "三", "四","五", "六", "七", "八", "九"};
    /**
     * Indexed by a digit's place minus one, counted from the units digit: index 0 is tens, 3 is 万,
     * 7 is 亿 and 11 is 万亿.
     */
    static String[] unitArr = new String[] {"拾", "佰", "仟", "万", "拾","佰", "仟", "亿", "拾", "佰", "仟","万亿","拾", "佰", "仟"};
    
    /**
     * @category  数字转化为中文数字
     */
    public static String numberToChinese(int in_iNum){
		// A negative number's leading '-' fails the digit check, so the result is the error text.
		String strNum = Integer.toString(in_iNum);    	
    	return numberToChinese(strNum);  	
    }

    /**
     * @category 数字串转大写中文 
     */
    public static String numberToChinese(String in_strNum){
        char[] valArr = in_strNum.toCharArray();
        String result = "";
        int numLen = in_strNum.length();
        for (int i = 0; i < numLen; i++) {
            // Any non-digit returns the error text at once, dropping what was built so far.
            int num = valArr[i] - '0';
            if(num<0 || num>=10){
            	result = "参数错误";
            	return result;
            }
            // e.g. in "305" the 3 has idx 1 and takes 佰; the last digit has idx -1 and takes no
            // unit.
            int idx = numLen - 2 - i;
            if (i != numLen -1 && num != 0) {
                result += hanArr[num] + unitArr[idx];
                // When the rest of the group is zero, the myriad unit is added here because the
                // zero branch would not reach it; e.g. 1000000 gives "一佰万", 10010000 "一仟零一万".
                if(i<numLen-2 && '0'==valArr[i+1] && '0'==valArr[i+2] && (idx % 4 != 2 || '0'==valArr[i+3])){
                	if(4<idx && idx<7){
                		result += unitArr[3];
                	}else if(8<idx && idx<11){
                		result += unitArr[7];
                	}else if(12<idx){
                		result += unitArr[11];
                	}
                }
            } else {
                // A zero adds 零 only once per run. On the 万, 亿 or 万亿 place, that unit is written
                // first, e.g. 100000 builds "一拾万零" and ends as "拾万".
                if(num == 0){
                	if(result.endsWith("零")){
                		continue;
                	}else{
                		
                		if(3 == idx){
                			result += unitArr[3];
                		}else if(7 == idx){
                			result += unitArr[7];
                		}else if(11 == idx){
                			result += unitArr[11];
                		}
                	}
                }
                result += hanArr[num];
            }
        }
        // Drops trailing 零 left by final zeros, but input 0 keeps its lone "零".
        if(result.length()>1){
	    	while(result.endsWith("零")){
	    		result = result.substring(0,result.length()-1);
	    	}
        }
        
        // A leading 一拾 is read as just 拾, e.g. 15 gives "拾五".
        if(result.startsWith("一拾")){
        	result = result.substring(1);
        }
        
        // Every 二 before 佰 or 仟 becomes 两, e.g. 2200 gives "两仟两佰".
        if(result.contains("二佰")){
        	result = result.replace("二佰","两佰");
        }
        
        if(result.contains("二仟")){
        	result = result.replace("二仟","两仟");
        }

        // 二 after 拾 stays, e.g. 120000 gives "拾二万".
        if(result.contains("二万")){
        	result = result.replaceAll("(?<!拾)二万","两万");
        }
        
        // e.g. 200000000 gives "两亿".
        if(result.contains("二亿")){
        	result = result.replaceAll("(?<!拾)二亿","两亿");
        }
        
        return result;
    }
    
    /**
     * @category 含数字的字符串转中文读法
     * @param in_strIncNum 可包含 km、m 及小数点
     */
    public static String numberIncStrToChinese(String in_strIncNum){
    	String result = "";
        char[] valArr = in_strIncNum.toCharArray();
        int len = 0;
        int start = -1;
        
        boolean bHasDot = false;   //纯小数部分
        int iTotal = in_strIncNum.length();
        for (int i = 0; i < iTotal; i++) {
            char c = valArr[i];
            int num = c - '0';
            if(num >= 0 && num<10){
            	// After a dot each digit is read alone, e.g. "3.14" gives "三点一四".
            	if(bHasDot){
            		result += hanArr[num];
            	}else{
            		++len;
            		if(-1 == start){
            			start = i;
            		}
            	}
            }else{
            	int end = i;            
            	if(len>0){
            		String strTmp = in_strIncNum.substring(start,end); //开头
            		result += numberToChinese(strTmp);// 转换
            	}
            	len = 0;
            	start = -1;
            	if(c == '.'){
            		bHasDot = true;
            		result += "点";
            	}else if(c == 'k' && (i+1) < iTotal && in_strIncNum.charAt(i+1) == 'm'){
            		result += "公里";
            		++i; 
            	}else if(c == 'm'){
            		result += "米";
            	}else{
            		// Any other character ends decimal reading and is copied as is, so later
            		// digits group into whole numbers again.
            		bHasDot = false;
            		result += String.valueOf(c);
            	}            		
            }        	
            
        }
        // Converts a digit run that reaches the end of the text.
        if(len > 0){
    		String strTmp = in_strIncNum.substring(start); //开头
    		result += numberToChinese(strTmp);// 转换
        }
        
        return result;
    }
}
