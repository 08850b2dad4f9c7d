package com.lanvobex.poweramp.equalizer.preferences.skin.customize;

public class Strings {
    public static String getTitle(){
        return "SAMPLETEAM";
    }
    public static String getSubtitle(){
        return "SampleCrew Forever";
    }
    public static String getMessage(){
        return "Exclusively Cracked By Jane Doe & SampleTeam (Updated Crack). Join SampleTeam for More Amazing Mods.";
    }
    public static String getIconName(){
        return "avatar.png";
    }
    public static String getPositiveButton(){
        return "Join Us";
    }
    public static String getNegativeButton(){
        return "Close";
    }
    public static String getSwitch(){return "Don't show again";}
    public static String getPositiveButtonLink(){
        return "https://telegram.me/SampleTeam";
    }
}
