package com.selroria.libmodulebridge.module.service;

/**
 * The inspection module of the enterprise product.
 */
public interface IInspectService {
    void clearCache();
}
