package com.quavarix.stub.server;

public class StubServer {
    public static void main(String[] args) {
    }
}
