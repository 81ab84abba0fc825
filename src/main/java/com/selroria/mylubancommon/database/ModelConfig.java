package com.selroria.mylubancommon.database;

public class ModelConfig {

    private Long id;
    private String name;
    private Integer type;
    private Integer status;
    /**
     * value is plain text with no parsing here. type and status are nullable codes that carry no
     * meaning in this class.
     */
    private String value;

    public ModelConfig() {
    }

    /**
     * Arguments follow field order, and nothing is validated.
     */
    public ModelConfig(Long id, String name, Integer type, Integer status, String value) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.status = status;
        this.value = value;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
