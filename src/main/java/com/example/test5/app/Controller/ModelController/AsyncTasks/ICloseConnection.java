/*
 * Lets a task release its network connection once a request is done.
 */
package com.example.test5.app.Controller.ModelController.AsyncTasks;

public interface ICloseConnection {

    public abstract void closeClientConnection();

}
