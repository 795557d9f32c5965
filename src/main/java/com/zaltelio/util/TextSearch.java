/*
 * Strips special characters from text, and in main demonstrates substring, regex and digit checks
 * on sample Korean strings.
 */
package com.zaltelio.util;

public class TextSearch {

    public static String StringReplace(String str){
        // Keeps Hangul syllables (U+AC00 to U+D7A3), ASCII letters and digits, and whitespace, and
        // removes every other character, so 테$$스&트 becomes 테스트.
        String match = "[^\uAC00-\uD7A3xfe0-9a-zA-Z\\s]";
        str = str.replaceAll(match, "");
        return str;
    }


    public static void main(String[] args) {
        String txt1 = "가나다라";
        String txt2 = "해당 내용은 테스트입니다..   테 스   트 스페이스 문자열을 찾고 테$$스&트 문자열도 찾고";
        String txt3 = "가격은 29,000원 입니다";
        if(txt1.contains("나다")){
            System.out.println("문자열 있음!");
        }else{
            System.out.println("문자열 없음!");
        }

        if(txt2.indexOf("테스트") > -1){
            System.out.println("문자열 있음!");
        }else{
            System.out.println("문자열 없음!");
        }
        String real = StringReplace(txt2);


        System.out.println("특수문자 제거:" + real);

        // Only the space character is removed, not tabs, so the spaced-out 테 스   트 also becomes
        // 테스트 and the regex check below matches.
        String removedSpaceText  =  real.replaceAll(" ", "");
        System.out.println("스페이스제외 문자:" + removedSpaceText);


        if(removedSpaceText.matches(".*테스트.*")){
            System.out.println("테스트 문자열 찾음 >>  문자열 있음!");
        }else{
            System.out.println("테스트 문자열 찾음 >> 문자열 없음!");
        }



        if(txt3.matches(".*[0-9].*")){
            System.out.println("가격은 29,000원 입니다  >> 숫자 있음!");
        }else{
            System.out.println("가격은 29,000원 입니다 >> 숫자 없음!");
        }

    }

}
