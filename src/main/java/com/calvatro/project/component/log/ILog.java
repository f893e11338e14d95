package com.calvatro.project.component.log;

/**
 * 这是一个空接口，不要添加任何代码
 *
 */
public interface ILog {

}
