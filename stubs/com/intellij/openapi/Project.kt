// Stand-in for the host IDE's project (com.intellij.openapi.project): a container of services, created on first
// request, the plug-in's own as its META-INF/plugin.xml declares them, light ones by their @Service annotation.
package com.intellij.openapi.project

import com.intellij.openapi.components.Service
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class Project(val name: String) {
  internal val projectLifetime = Lifetime()
  private val services = HashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services[serviceClass] ?: createService(serviceClass))

  private fun createService(serviceClass: Class<*>): Any {
    val implementation = descriptorServices[serviceClass.name]
      ?: serviceClass.name.also { require(serviceClass.isAnnotationPresent(Service::class.java)) { "$it is not a service" } }
    val constructor = Class.forName(implementation).constructors.single()
    val service = if (constructor.parameterCount == 1) constructor.newInstance(this) else constructor.newInstance()
    services[serviceClass] = service
    if (service is LifetimedService) projectLifetime.onTermination(service.serviceLifetime::terminate)
    return service
  }

  fun dispose() = projectLifetime.terminate()

  companion object {
    /** Interface to implementation of each projectService that a plug-in descriptor on the class path declares. */
    val descriptorServices: Map<String, String> by lazy {
      Project::class.java.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
        val services = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.openStream())
          .getElementsByTagName("projectService")
        (0 until services.length).map { i ->
          (services.item(i) as Element).run {
            getAttribute("serviceInterface").ifEmpty { getAttribute("serviceImplementation") } to getAttribute("serviceImplementation")
          }
        }
      }.toMap()
    }
  }
}
