/*
 * Mutable holder for an app's icon, name and description. Every field starts as null and changes
 * only through its setter, with no checks.
 */
package me.zallefen.go.core;

import android.graphics.drawable.Drawable;

public class AppInfo
{
    private Drawable icon;
    private String name;
    private String desc;
    
    public AppInfo() {
        super();
    }
    
    public Drawable getIcon()
    {
        return this.icon;
    }
    
    public String getName()
    {
        return this.name;
    }
    
    public String getDescription()
    {
        return this.desc;
    }
    
    public void setIcon(Drawable drawable)
    {
        this.icon = drawable;
    }
    
    public void setName(String appName)
    {
        this.name = appName;
    }
    
    public void setDescription(String appDesc)
    {
        this.desc = appDesc;
    }
}
