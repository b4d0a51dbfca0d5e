namespace java de.dfki.tecs.basetypes

enum ProgrammingLanguage {
  JAVA
}

struct Login {
  1: string id,
  2: string password,
  3: set<string> subscribes,
  4: ProgrammingLanguage language,
  5: string languageVersion,
  6: string operatingSystem
}

struct EventHeader {
  1: string etype,
  2: optional string source,
  3: optional string target,
  4: optional i64 time
}

struct PingEvent {
  1: i64 requestTime
}

struct PongEvent {
  1: i64 requestTime,
  2: i64 responseTime
}

struct SheepEvent {
  1: string wool
}

struct Service {
  1: string id,
  2: string type,
  3: optional list<string> URIs = []
}

struct ServiceRequest {
  1: string requestId,
  2: optional string serviceType,
  3: optional string serviceId,
  4: optional i32 port
}

struct ServiceResponse {
  1: string requestId,
  2: optional Service service_
}

struct IPResolveRequest {
  1: string requestId
}

struct IPResolveResponse {
  1: string requestId,
  2: string ip
}


struct Version {
  1: i32 major,
  2: i32 minor,
  3: i32 patch
}

const Version TECS_VERSION = {"major": 1, "minor": 0, "patch": 0}

struct ServiceDescriptor {
  1: string uuid,
  2: string uri,
  3: optional string type,
  4: optional Version version,
  5: optional string context,
  6: optional map<string, string> arguments,
  7: optional list<binary> data
}

struct AdvertiseEvent {
  1: list<ServiceDescriptor> services
}

union DiscoveryMessage {
  1: ServiceRequest serviceRequest,
  2: ServiceResponse serviceResponse,
  3: IPResolveRequest ipResolveRequest,
  4: IPResolveResponse ipResolveResponse,
  5: AdvertiseEvent advertiseEvent
}

struct ConnectionEstablishedEvent {
  1: string clientName,
  2: string address
}

struct ConnectionLostEvent {
  1: string clientName,
  2: string address
}

struct SubscribeEvent {
  1: string topic
}

struct SubscribeAllEvent {
}
