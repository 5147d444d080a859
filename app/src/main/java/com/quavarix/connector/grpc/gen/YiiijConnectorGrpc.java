/*
 * Client stubs and server binding for a gRPC service whose one call, communicate, is a
 * bidirectional stream carrying the same protobuf-lite message type in both directions. A client
 * gets a stub from a channel through one of three factory methods, and the async stub is the one
 * that implements the call, opening a new stream on that channel. On the server side, bindService
 * wraps an AsyncService in a MethodHandlers instance and registers it with the method descriptor.
 * Each incoming stream is then dispatched by its method id to the implementation's communicate.
 */
package com.quavarix.connector.grpc.gen;

public class YiiijConnectorGrpc {

  private YiiijConnectorGrpc() {}

  /**
   * The method descriptor below repeats this name as a literal instead of using this constant, so
   * the two must be changed together.
   */
  public static final String SERVICE_NAME = "connector.YiiijConnector";

  // Static method descriptor of the bidirectional streaming call.
  public static final io.grpc.MethodDescriptor<com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass.YiiijMessage,
      com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass.YiiijMessage> METHOD_COMMUNICATE =
      io.grpc.MethodDescriptor.create(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING,
          io.grpc.MethodDescriptor.generateFullMethodName(
              "connector.YiiijConnector", "communicate"),
          io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
              com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass.YiiijMessage.getDefaultInstance()),
          io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
              com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass.YiiijMessage.getDefaultInstance()));

  /**
   * Creates a new async stub
   */
  public static YiiijConnectorStub newStub(io.grpc.Channel channel) {
    // The stub starts with the channel's default call options; copies with other options are made
    // through build.
    return new YiiijConnectorStub(channel);
  }

  /**
   * Creates a new blocking-style stub
   */
  public static YiiijConnectorBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    return new YiiijConnectorBlockingStub(channel);
  }

  /**
   * Creates a new future-style stub
   */
  public static YiiijConnectorFutureStub newFutureStub(
      io.grpc.Channel channel) {
    return new YiiijConnectorFutureStub(channel);
  }

  /**
   * Implementing AsyncService gives this stub the same communicate signature as the server: it
   * returns the observer used to send messages, while replies arrive on responseObserver.
   */
  public static class YiiijConnectorStub extends io.grpc.stub.AbstractStub<YiiijConnectorStub> implements AsyncService {
    private YiiijConnectorStub(io.grpc.Channel channel) {
      super(channel);
    }

    private YiiijConnectorStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this to make a copy with changed call options, such as a deadline,
     * leaving the original stub as it was.
     */
    @java.lang.Override
    protected YiiijConnectorStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new YiiijConnectorStub(channel, callOptions);
    }

    @java.lang.Override
    public io.grpc.stub.StreamObserver<YiiijConnectorOuterClass.YiiijMessage> communicate(
        io.grpc.stub.StreamObserver<YiiijConnectorOuterClass.YiiijMessage> responseObserver) {
      // Each call opens a new stream with the stub's current call options; outgoing messages go
      // through the returned observer and incoming ones to responseObserver.
      return io.grpc.stub.ClientCalls.asyncBidiStreamingCall(
          getChannel().newCall(METHOD_COMMUNICATE, getCallOptions()), responseObserver);
    }
  }

  /**
   * Declares no call methods, so this stub only holds a channel and call options; the future stub
   * below is the same.
   */
  public static class YiiijConnectorBlockingStub extends io.grpc.stub.AbstractStub<YiiijConnectorBlockingStub> {
    private YiiijConnectorBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    private YiiijConnectorBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected YiiijConnectorBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new YiiijConnectorBlockingStub(channel, callOptions);
    }
  }

  public static class YiiijConnectorFutureStub extends io.grpc.stub.AbstractStub<YiiijConnectorFutureStub> {
    private YiiijConnectorFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    private YiiijConnectorFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected YiiijConnectorFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new YiiijConnectorFutureStub(channel, callOptions);
    }
  }

  /**
   * Id matched in the MethodHandlers switches; bindService passes it together with the service.
   */
  private static final int METHODID_COMMUNICATE = 0;

  /**
   * Server adapter holding the service and one method id. It implements both handler interfaces so
   * one class can serve unary and bidi registrations, picking the target method by id.
   */
  private static class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final AsyncService serviceImpl;
    private final int methodId;

    public MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // No unary method is declared, so every id reaches the default branch and throws.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_COMMUNICATE:
          // The unchecked casts hold because bindService creates this handler with both type
          // parameters set to the message type.
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.communicate(
              (io.grpc.stub.StreamObserver<YiiijConnectorOuterClass.YiiijMessage>) responseObserver);
        default:
          throw new AssertionError();
      }
    }
  }

  public static io.grpc.ServerServiceDefinition bindService(
      final AsyncService service) {
    // The server runs this handler for each new stream, and the observer it returns receives that
    // client's messages.
    return io.grpc.ServerServiceDefinition.builder(SERVICE_NAME)
        .addMethod(
          METHOD_COMMUNICATE,
          io.grpc.stub.ServerCalls.asyncBidiStreamingCall(
            new MethodHandlers<
              com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass.YiiijMessage,
              com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass.YiiijMessage>(
                service, METHODID_COMMUNICATE)))
        .build();
  }

  /**
   * communicate is called once per stream with the observer for replies, and must return the
   * observer that consumes incoming messages.
   */
  public interface AsyncService {

    io.grpc.stub.StreamObserver<com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass.YiiijMessage> communicate(
        io.grpc.stub.StreamObserver<com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass.YiiijMessage> responseObserver);
  }

}
