package cld.custom;

/** 
 * 放置和客户相关需要定制的逻辑代码
 */

public class Custom {


}
