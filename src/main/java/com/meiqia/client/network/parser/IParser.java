/*
 * Contract for turning a loosely typed response object into a model of type T.
 */
package com.meiqia.client.network.parser;

/**
 * 自定义json解析器，因为接口中有些字段是返回String、有些是jsonArray
 * 所以统一解析成String类型再解析
 */
public interface IParser<T> {
    T doParse(Object object);
}
