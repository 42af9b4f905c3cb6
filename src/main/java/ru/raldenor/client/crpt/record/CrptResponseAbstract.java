/*
 * Status code and description shared by the response records that extend it.
 */
package ru.raldenor.client.crpt.record;

public abstract class CrptResponseAbstract {

    public Integer code;
    public String description;

}
