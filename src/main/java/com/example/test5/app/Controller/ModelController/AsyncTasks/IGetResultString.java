/*
 * Exposes the response text a task has read, if it kept any.
 */
package com.example.test5.app.Controller.ModelController.AsyncTasks;

public interface IGetResultString {

    public abstract String getResultString();

}
