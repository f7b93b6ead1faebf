/*
 * Holds one shared, lazily created list of Android Handlers and fans each dispatched command out
 * to every registered Handler as a Message addressed to that Handler, with the command as its
 * payload. Null Handlers are ignored on both add and remove.
 */
package com.cydeza.meicloud.callback;

import android.os.Handler;
import android.os.Message;

import com.cydeza.meicloud.bean.CommandBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 命令分发，将命令转发给所有已注册的handler
 */
public class CommandObserver {
    public static CommandObserver instance;
    private String tag = "CommandObserver";
    /**
     * 观察者handler集合
     */
    public List<Handler> handlers = new ArrayList<>();

    private CommandObserver() {
    }

    public static CommandObserver getInstance() {
        if (instance == null) {
            synchronized (CommandObserver.class) {
                if (instance == null) {
                    instance = new CommandObserver();
                }
            }
        }
        return instance;
    }

    public void addHandler(Handler handler) {
        if (handler == null) {
            return;
        }
        // The contains check keeps each Handler in the list at most once, so a repeated add does
        // not make one command arrive twice.
        if (handlers.contains(handler)) {
            return;
        }

        handlers.add(handler);
    }

    public void removeHandler(Handler handler) {
        if (handler == null) {
            return;
        }
        handlers.remove(handler);
    }

    public void dispatchCommand(CommandBean command) {
        for (Handler handler : handlers) {
            // 1376: 命令消息的what值
            Message.obtain(handler, 1376, command).sendToTarget();
        }
    }

}
