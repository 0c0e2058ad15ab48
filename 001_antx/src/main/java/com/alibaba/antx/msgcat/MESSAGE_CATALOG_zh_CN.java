/*
 * Chinese counterpart of MESSAGE_CATALOG, with a row for every key of the base table. By the
 * ResourceBundle naming rule, the _zh_CN suffix makes it the bundle for the zh_CN locale, with
 * MESSAGE_CATALOG as its parent.
 */
package com.alibaba.antx.msgcat;

import java.util.ListResourceBundle;

/**
 * 默认的中文消息编录。UTF-8编码。
 */

public class MESSAGE_CATALOG_zh_CN extends ListResourceBundle {

    protected Object[][] getContents() {
        // The static table itself is returned on every call.
        return contents;
    }

    /**
     * The Chinese timing patterns put no spaces between the parts: (0, 5, 120) yields "总耗费时间：" +
     * "" + "5秒" + "120毫秒". The class's comment says the file is UTF-8, so it has to be compiled
     * with that source encoding for these strings to come out right.
     */
    static final Object[][] contents = {
            // LOCALIZE THIS
            { MessageKey.TOTAL_TIME,
                    "总耗费时间：{0,choice,0#|.1#{0,number,integer}分}{1,choice,0#|.1#{1,number,integer}秒}{2,number,integer}毫秒" },
            { MessageKey.ATTAIN_GOAL_TIME,
                    "执行goals耗费时间：{0,choice,0#|.1#{0,number,integer}分}{1,choice,0#|.1#{1,number,integer}秒}{2,number,integer}毫秒" },

            // CLIManager
            { MessageKey.CLIManager.USAGE, "使用方法：" },
            { MessageKey.CLIManager.ANTX_DESCRIPTION, "antx [可选参数] [目标 [目标2 [目标3] ...]]\n" },
            { MessageKey.CLIManager.ANTX_OPTIONS, "可选参数：" },
            { MessageKey.CLIManager.IGNORE_ANTX_RC, "不要读取~/.antxrc文件" },
            { MessageKey.CLIManager.SET_LOCALE, "设置地区，以便AntX显示本地化的信息，例如：china, us, zh_CN:utf8" },
            { MessageKey.CLIManager.DISPLAY_HELP, "显示帮助信息" },
            { MessageKey.CLIManager.FIND_POM_DESCRIPTOR, "查找项目定义文件" },
            { MessageKey.CLIManager.SET_SYSTEM_PROPERTY, "定义系统属性" },
            { MessageKey.CLIManager.SET_USER_PROPERTIES, "设置用户定义的属性文件" },
            { MessageKey.CLIManager.NO_BANNER, "不要显示产品标题" },
            { MessageKey.CLIManager.DISPLAY_GOALS, "显示所有可用的目标（goals）" },
            { MessageKey.CLIManager.PRODUCE_EXCEPTION_STACKTRACES, "显示异常的执行堆栈跟踪" },
            { MessageKey.CLIManager.SET_EMACS_MODE, "显示简洁的log信息（没有装饰）" },
            { MessageKey.CLIManager.SET_DEBUG_MODE, "显示用于debug的信息" },
            { MessageKey.CLIManager.SET_PROFILE, "设置初始的profile名称" },
            { MessageKey.CLIManager.SET_SECTION, "设置初始的section名称" },
            { MessageKey.CLIManager.PRELOAD_REPOSITORY, "预装载repository" },
            { MessageKey.CLIManager.PROFILER_DUMP, "列出profiler时间树" },
            { MessageKey.CLIManager.CONSOLE_MODE, "控制台模式" }, };
}
